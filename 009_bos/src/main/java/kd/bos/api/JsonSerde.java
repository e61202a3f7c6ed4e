package kd.bos.api;

/**
 * 序列化反序列化接口<br>
 * <br>
 * 
 */
public abstract class JsonSerde {
	
	/**
	 * 将JSON文本转换为对象<br>
	 * 
	 * @param json
	 *            JSON文本
	 * @param clazz
	 *            对象类型
	 * @return 对象值
	 */
	public abstract <T> T fromJson(String json, Class<T> clazz);

	/**
	 * 将Java对象转换为JSON文本<br>
	 * 
	 * @param value
	 *            对象值
	 * @param clazz
	 *            对象类型
	 * @return JSON文本
	 */
	public abstract <T> String toJson(Object value, Class<T> clazz);

}
