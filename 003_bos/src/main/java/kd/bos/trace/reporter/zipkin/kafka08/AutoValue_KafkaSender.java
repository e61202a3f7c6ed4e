/*
 * Immutable value holder behind KafkaSender that stores encoding, maximum message size, byte
 * encoder, topic and a properties map. Equality, hashing and the string form cover all five
 * values. The nested Builder collects the same values through chained setters and can start as a
 * copy of an existing sender. autoBuild checks that every value is set before creating the
 * instance. A system property can override the builder's encoding setter.
 */
package kd.bos.trace.reporter.zipkin.kafka08;

import java.util.Map;

import zipkin.reporter.BytesMessageEncoder;
import zipkin.reporter.Encoding;

final class AutoValue_KafkaSender extends KafkaSender {

  private final Encoding fEncoding;
  private final int fMessageMaxBytes;
  private final BytesMessageEncoder fEncoder;
  private final String fTopic;
  private final Map<String, Object> portieMap;

  private AutoValue_KafkaSender(
      Encoding fEncoding,
      int fMessageMaxBytes,
      BytesMessageEncoder fEncoder,
      String fTopic,
      Map<String, Object> portieMap) {
    this.fEncoding = fEncoding;
    this.fMessageMaxBytes = fMessageMaxBytes;
    this.fEncoder = fEncoder;
    this.fTopic = fTopic;
    this.portieMap = portieMap;
  }

  @Override
  public Encoding encoding() {
    return fEncoding;
  }

  @Override public int messageMaxBytes() {
    return fMessageMaxBytes;
  }

  @Override
  BytesMessageEncoder encoder() {
    return fEncoder;
  }

  @Override
  String topic() {
    return fTopic;
  }

  @Override
  Map<String, Object> properties() {
    return portieMap;
  }

  @Override
  public String toString() {
    return "KafkaSender{"
         + "encoding=" + fEncoding + ", "
         + "messageMaxBytes=" + fMessageMaxBytes + ", "
         + "encoder=" + fEncoder + ", "
         + "topic=" + fTopic + ", "
         + "properties=" + portieMap
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality compares against any KafkaSender through its accessors, so a different subclass
    // with equal values also counts as equal. The fields are never null, because the private
    // constructor is reached only through autoBuild, which rejects missing values.
    if (o instanceof KafkaSender) {
      KafkaSender that = (KafkaSender) o;
      return (this.fEncoding.equals(that.encoding()))
           && (this.fMessageMaxBytes == that.messageMaxBytes())
           && (this.fEncoder.equals(that.encoder()))
           && (this.fTopic.equals(that.topic()))
           && (this.portieMap.equals(that.properties()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running hash by 1000003 and then XORing in that
    // field's hash. Int arithmetic wraps silently on overflow.
    int h = 1;
    h *= 1000003;
    h ^= fEncoding.hashCode();
    h *= 1000003;
    h ^= fMessageMaxBytes;
    h *= 1000003;
    h ^= fEncoder.hashCode();
    h *= 1000003;
    h ^= fTopic.hashCode();
    h *= 1000003;
    h ^= portieMap.hashCode();
    return h;
  }

  static final class Builder extends KafkaSender.Builder {
    private Encoding fEncoding;
    private Integer fMessageMaxBytes;
    private BytesMessageEncoder fEncoder;
    private String fTopic;
    private Map<String, Object> portieMap;
    Builder() {
    }
    /**
     * Seeds every value from an existing sender so that a modified copy can be built.
     */
    Builder(KafkaSender source) {
      this.fEncoding = source.encoding();
      this.fMessageMaxBytes = source.messageMaxBytes();
      this.fEncoder = source.encoder();
      this.fTopic = source.topic();
      this.portieMap = source.properties();
    }
    @Override
    public KafkaSender.Builder encoding(Encoding encoding) {
    	// If the system property trace.reporter.zipkin.kafka.encoding equals json, the lowercased
    	// enum name, the argument is ignored and JSON is used. Any other value, or no property,
    	// keeps the argument. For example, the value JSON in upper case does not match, so the
    	// argument wins.
    	String paramEncoding = System.getProperty("trace.reporter.zipkin.kafka.encoding");
		if (Encoding.JSON.name().toLowerCase().equals(paramEncoding)) {
			this.fEncoding = Encoding.JSON;
		} else {
			this.fEncoding = encoding;
		}
      return this;
    }
    @Override
    public Encoding encoding() {
      // Getters throw instead of returning null, so reading an unset value fails fast.
      if (fEncoding == null) {
        throw new IllegalStateException("Property \"encoding\" has not been set");
      }
      return fEncoding;
    }
    @Override
    public KafkaSender.Builder messageMaxBytes(int messageMaxBytes) {
      this.fMessageMaxBytes = messageMaxBytes;
      return this;
    }
    @Override
    public KafkaSender.Builder encoder(BytesMessageEncoder encoder) {
      this.fEncoder = encoder;
      return this;
    }
    @Override
    public KafkaSender.Builder topic(String topic) {
      this.fTopic = topic;
      return this;
    }
    @Override
    public KafkaSender.Builder properties(Map<String, Object> properties) {
      this.portieMap = properties;
      return this;
    }
    @Override
    public Map<String, Object> properties() {
      if (portieMap == null) {
        throw new IllegalStateException("Property \"properties\" has not been set");
      }
      return portieMap;
    }
    @Override
    public KafkaSender autoBuild() {
      // The name of each unset value is appended with a leading space. For example, if encoder and
      // topic are unset, the message is Missing required properties: encoder topic.
      String missing = "";
      if (this.fEncoding == null) {
        missing += " encoding";
      }
      if (this.fMessageMaxBytes == null) {
        missing += " messageMaxBytes";
      }
      if (this.fEncoder == null) {
        missing += " encoder";
      }
      if (this.fTopic == null) {
        missing += " topic";
      }
      if (this.portieMap == null) {
        missing += " properties";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_KafkaSender(
          this.fEncoding,
          this.fMessageMaxBytes,
          this.fEncoder,
          this.fTopic,
          this.portieMap);
    }
  }

}
