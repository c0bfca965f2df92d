package ru.pelraro.mrgservice;

/**
 * Класс MRGSVersion содержит основную информацию о версии клиентской части MRGService.
 */
public class MRGSVersion {

	/**
	 * Версия протокола общения между fw и server
	 */
	public static final String PROTOCOL_VERSION = "1.0";

	/**
	 * Версия FW.
	 */
	public static final String FRAMEWORK_VERSION = "3.7.5";

	/**
	 * Билд FW.
	 */
	public static final String FRAMEWORK_BUILD = "7367";

}
