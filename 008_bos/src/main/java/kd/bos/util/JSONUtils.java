/*
 * Converts objects to and from JSON with two shared Jackson mappers. The strict one fails on
 * properties the target class lacks, and the lenient one ignores them. mapper() picks one from the
 * ignoreUnknown flag, and the varargs cast builds a parametric JavaType for generic targets.
 */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 序列化与反序列化
 */
public class JSONUtils {

	/**
	 * Empty beans are written as {} instead of failing. Unknown properties still fail, which is
	 * Jackson's default.
	 */
	private static final ObjectMapper strictMapper = new ObjectMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	/**
	 * Same as strict, but properties missing from the target class are skipped when reading.
	 */
	private static final ObjectMapper lenientMapper = new ObjectMapper()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	public static String toString(Object obj) throws IOException {
		return strictMapper.writeValueAsString(obj);
	}

	public static String toString(Object obj, boolean prettyPrint) throws IOException {
		// Both forms use the strict mapper, since unknown properties matter only when reading.
		return prettyPrint ? strictMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj) : toString(obj);
	}

	public static <T> T cast(String json, Class<T> clazz) throws IOException {
		return cast(json, clazz, false);
	}

	/**
	 * @param ignoreUnknown 忽略类中没有的属性
	 */
	public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
		return mapper(ignoreUnknown).readValue(json, clazz);
	}

	/**
	 * 反序列化为泛型类型, 如 cast(json, List.class, Item.class)
	 */
	public static <T> T cast(String json, Class<?> parametrized, Class<?>... parameterClasses) throws IOException {
		return cast(json, false, parametrized, parameterClasses);
	}

	public static <T> T cast(String json, boolean ignoreUnknown, Class<?> parametrized, Class<?>... parameterClasses)
			throws IOException {
		ObjectMapper mapper = mapper(ignoreUnknown);
		// With no parameter classes, the raw class is used. Example: (Map.class, String.class,
		// Integer.class) builds Map<String,Integer>. Jackson rejects a count of parameter classes
		// that does not match the class's type parameters.
		JavaType type = parameterClasses.length == 0 ? mapper.getTypeFactory().constructType(parametrized)
				: mapper.getTypeFactory().constructParametricType(parametrized, parameterClasses);
		return mapper.readValue(json, type);
	}

	private static ObjectMapper mapper(boolean ignoreUnknown) {
		return ignoreUnknown ? lenientMapper : strictMapper;
	}
}
