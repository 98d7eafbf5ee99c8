/*
 * Database row for a download task in table downloader_task, holding the resumable state of a
 * DownloaderTask: url, option text, state, byte counts, file path and range support. Id, url,
 * state and filePath are indexed.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseColumn;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseIndex;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseTable;

@DatabaseTable(name = "downloader_task")
public class DownloaderTaskBean {
	@DatabaseColumn(name = "id")
	@DatabaseIndex
	public int id;

	@DatabaseColumn(name = "url")
	@DatabaseIndex
	public String url;

	@DatabaseColumn(name = "option")
	public String option;

	@DatabaseColumn(name = "state")
	@DatabaseIndex
	public int state = DownloaderTask.State.READY;

	@DatabaseColumn(name = "downloadedSize")
	public long downloadedSize;

	@DatabaseColumn(name = "totalSize")
	public long totalSize;

	@DatabaseColumn(name = "filePath")
	@DatabaseIndex
	public String filePath;

	@DatabaseColumn(name = "isRangesAcceptable")
	public boolean isRangesAcceptable;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("DownloaderTaskBean{");
		sb.append("id=").append(id);
		sb.append(", url='").append(url).append('\'');
		sb.append(", option='").append(option).append('\'');
		sb.append(", state=").append(state);
		sb.append(", downloadedSize=").append(downloadedSize);
		sb.append(", totalSize=").append(totalSize);
		sb.append(", filePath='").append(filePath).append('\'');
		sb.append(", isRangesAcceptable=").append(isRangesAcceptable);
		sb.append('}');
		return sb.toString();
	}
}
