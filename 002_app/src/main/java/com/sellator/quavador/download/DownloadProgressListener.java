/*
 * Callback interface that reports how much of a file download has completed.
 */
package com.sellator.quavador.download;

/**
 * 文件下载回调接口
 * 
 */
public interface DownloadProgressListener {
	public void onDownloadSize(int size);//实时获知文件已经下载的数据长度
}
