package kd.bos.fileservice.manage;

/**
 * 文件类型。
 */
public enum FileServiceType
{
	/**
	 * 表单附件文件。
	 */
	ATTACHMENT,

	/**
	 * 电子回单文件。
	 */
	ERECEIPT,
	/**
	 * 默认图片文件。
	 */
	IMAGE
}
