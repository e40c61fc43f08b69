/*
 * Contract for components that substitute the content of archive entries and receive callbacks
 * while signing information is processed.
 */
package quararix.ipad.packager;

import java.io.IOException;

public interface EntryReplacer {

	/**
	 * 是否替换这个文件
	 */
	public boolean replace(String key);
	
	/**
	 * 写入某个文件的内容
	 */
	public void write(byte[] b, int off, int len) throws IOException;
	
	/**
	 * 获取替换的文件
	 */
	public byte[] getResult(String key);

	/**
	 * 开始处理信息文件
	 */
	public void startSign(IPASignature sign);
	
	/**
	 * 处理某个文件的信息
	 */
	public void beforeSign(IPASignature sign);
	
	/**
	 * 处理完文件信息
	 */
	public void afterSign(IPASignature sign);
	
}
