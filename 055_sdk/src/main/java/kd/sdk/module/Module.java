package kd.sdk.module;

/**
 * Marker of an SDK module; the module is described by its {@link kd.sdk.annotation.SdkModule} annotation.
 */
public interface Module {
}
