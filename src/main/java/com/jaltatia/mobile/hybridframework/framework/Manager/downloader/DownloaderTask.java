/*
 * Downloads one URL into a file on a shared thread pool and reports progress to JavaScript views.
 * doInBackground calls sendHttpRequest up to the option's retry count. Each attempt resumes from
 * downloadedSize with a Range header when ranges were accepted before, and writes through a
 * RandomAccessFile. The worker thread and the callbacks share state, downloadedSize and totalSize.
 * Each notification pushes an update script to every view whose task map holds this id, saves the
 * record through the downloader, and fires that view's listener callbacks. start() runs this
 * object only while it is READY or a still-PENDING LOADING task; resuming or retrying executes a
 * clone.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

import android.text.TextUtils;
import android.util.SparseArray;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.util.http.HttpManagerFactory;
import com.jaltatia.mobile.hybridframework.util.http.HttpResult;
import com.jaltatia.mobile.hybridframework.util.http.IHttpManager;
import com.jaltatia.mobile.hybridframework.util.jsbuilder.JsObjectBuilder;
import com.jaltatia.mobile.hybridframework.util.log.LogFactory;
import com.jaltatia.mobile.hybridframework.util.log.RDLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloaderTask extends DownloadAsyncTask<String, Integer, Integer> {
	/**
	 * Log output is attributed to Downloader, not to this class.
	 */
	private static final RDLog log = LogFactory.getLog(Downloader.class);
	private int hostId;
	int id;
	String url;

	DownloadOption option;

	/**
	 * Set to LOADING on the worker thread, to PAUSED or ABORTED by cancelTask just before
	 * cancelling, and to the worker's result in onPostExecute.
	 */
	int state = State.READY;

	long downloadedSize = 0;
	long totalSize = 0;

	String filePath;
	/**
	 * Filled from response headers; when true the next attempt sends a Range header, and pause()
	 * pauses instead of aborting.
	 */
	boolean isRangesAcceptable;

	private IHttpManager httpManager;
	/**
	 * Stays -1 until a response arrives; passed as the second argument to the JS listener
	 * callbacks.
	 */
	private int httpCode = -1;

	/**
	 * Last published percentage; progress is only published once it moves up by at least one
	 * point.
	 */
	private int currentPercent = 0;

	/**
	 * Per view, a two-slot list: index 0 holds the event listener, index 1 the completed listener;
	 * an empty string means none.
	 */
	private Map<RDCloudView, List<String>> listeners = new ConcurrentHashMap<>();

	private Downloader downloader;

	private JsObjectBuilder jsBuilder;

	/**
	 * With an unbounded queue, ThreadPoolExecutor never grows past its core size, so the 5 core
	 * threads (or setCorePoolSize) limit concurrent downloads and the large maximum has no effect.
	 */
	static ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(5, 2000000,
			0l, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public DownloaderTask(int taskId, int hostId, String url, String filePath,
			DownloadOption option, Downloader downloader) {
		this.id = taskId;
		this.hostId = hostId;
		this.url = url;
		this.filePath = filePath;
		this.option = option;
		this.downloader = downloader;

		log.i("下载状态：" + getStateStr());
		initDownloadJs();
	}

	public static final int STATE_ALL = -1;

	public interface State {
		// 初始化状态
		int READY = 0;
		// 下载中
		int LOADING = 1;
		// 下载暂停
		int PAUSED = 2;
		// 下载取消
		int ABORTED = 3;
		// 下载成功
		int FINISH = 4;
		// 下载异常
		int ERR = 5;
	}

	/**
	 * All eight JS methods route to Downloader's downloadCall; addEventListener and
	 * addCompletedListener forward their first argument and return early when called with none.
	 */
	private void initDownloadJs() {
		jsBuilder = new JsObjectBuilder(id, hostId);

		jsBuilder.addProperty("url", url);
		jsBuilder.addProperty("option", option.genJson(), true);

		// 添加各种函数
		String noArgumentsGuard = "if (arguments == null || arguments.length == 0)"
				+ "return; ";
		String firstArgument = "arguments[0]";
		jsBuilder.addFunction("start", "downloadCall",
				Downloader.class.getName(), null);
		jsBuilder.addFunction("pause", "downloadCall",
				Downloader.class.getName(), null);
		jsBuilder.addFunction("resume", "downloadCall",
				Downloader.class.getName(), null);
		jsBuilder.addFunction("abort", "downloadCall",
				Downloader.class.getName(), null);
		jsBuilder.addFunction("addEventListener", "downloadCall",
				Downloader.class.getName(), firstArgument, noArgumentsGuard);
		jsBuilder.addFunction("removeEventListener", "downloadCall",
				Downloader.class.getName(), null);
		jsBuilder.addFunction("addCompletedListener", "downloadCall",
				Downloader.class.getName(), firstArgument, noArgumentsGuard);
		jsBuilder.addFunction("removeCompletedListener", "downloadCall",
				Downloader.class.getName(), null);
	}

	/**
	 * 设置下载核心线程池
	 */
	public static void setCorePoolSize(int corePoolSize) {
		mExecutor.setCorePoolSize(corePoolSize);
	}

	/**
	 * The three changing properties are rewritten on the shared builder before each build, so
	 * every call reflects the current progress.
	 */
	public String genJson() {
		jsBuilder.addProperty("state", state);
		jsBuilder.addProperty("downloadedSize", downloadedSize);
		jsBuilder.addProperty("totalSize", totalSize);

		String jsonStr = jsBuilder.build();
		log.i("downloader json --> " + jsonStr);
		return jsonStr;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		log.w("任务入队 ---》 onPreExecute");
	}

	@Override
	protected Integer doInBackground(String... params) {
		log.w("任务马上执行");
		// State becomes LOADING before the speed recalculation and the first notification, so
		// listeners already see the task as running.
		state = State.LOADING;
		downloader.caculateSpeedPerTask();
		notifyListener();

		httpManager = HttpManagerFactory.getHttpManager();
		// 设置连接超时：
		httpManager.setConnectionTimeout(option.getTimeout() * 1000);
		int retry = option.getRetry();
		// 按重试次数发送请求，出错时重试
		int result;
		// With retry 3 there are at most three attempts; any non-ERR result (FINISH, PAUSED,
		// ABORTED) stops at once, and retry 0 or less returns ERR without a request.
		for (; retry > 0; retry--) {
			result = sendHttpRequest();
			if (result != State.ERR)
				return result;
		}
		return State.ERR;
	}

	/**
	 * 发送Http请求并将数据写入文件
	 */
	private int sendHttpRequest() {
		InputStream input = null;
		RandomAccessFile output = null;

		try {
			// 文件不存在则创建一个文件
			File file = new File(filePath);
			// A file that cannot be created counts as a failed attempt and is retried.
			if (!file.exists()) {
				boolean result = file.createNewFile();
				if (!result) {
					return State.ERR;
				}
			}

			// http请求补充头域
			Map<String, String> headers = new HashMap<>();

			if (isRangesAcceptable) {
				// For example, 4096 bytes already written gives "bytes=4096-".
				String range = "bytes=" + downloadedSize + "-";
				headers.put("Range", range);
			}

			HttpResult httpResult = httpManager.sendRequest(url, null, headers,
					null, option.getMethod());

			// If cancelled while waiting, returns the PAUSED or ABORTED state that cancelTask set,
			// without writing.
			if (isCancelled())
				return state;

			httpCode = httpResult.getResponseCode();
			// 响应成功与断点下载
			if (httpCode != HttpURLConnection.HTTP_OK
					&& httpCode != HttpURLConnection.HTTP_PARTIAL) {
				return State.ERR;
			} else {
				if (httpCode == HttpURLConnection.HTTP_OK) {
					// 是否支持断点下载
					isRangesAcceptable = !TextUtils.isEmpty(httpResult
							.getHeaderValue("Accept-Ranges"));

					// 文件大小
					totalSize = httpResult.getContentLength();
					// A whole body (Range ignored or not sent) is written from the start.
					downloadedSize = 0;

				} else if (httpCode == HttpURLConnection.HTTP_PARTIAL) {
					// On 206, resumability depends on Content-Range, and a positive totalSize from
					// an earlier full response is kept.
					isRangesAcceptable = !TextUtils.isEmpty(httpResult
							.getHeaderValue("Content-Range"));

					// 当totalSize未获取或者获取错误时，用http获取
					if (totalSize <= 0) {
						totalSize = httpResult.getContentLength();
					}
				}
			}

			// Triggers a notification once headers are known, so listeners see the new totalSize.
			publishProgress(0);

			// 写数据
			output = new RandomAccessFile(file, "rw");
			// Resumed bytes are written after the ones already on disk; after a 200 the offset is
			// 0.
			output.seek(downloadedSize);
			log.i("文件大小：" + totalSize);

			try {
				// The limiter's rate is refreshed from the downloader before each chunk, so a
				// change in per-task speed applies from the next read.
				BandwidthLimiter bandwidthLimiter = new BandwidthLimiter(0);
				input = new DownloadLimiter(httpResult.getInputStream(),
						bandwidthLimiter);

				byte[] buffer = new byte[8192];

				int len;
				long lastDownloadedTime = System.currentTimeMillis();
				while ((len = input.read(buffer)) != -1) {
					int speedPerTask = downloader.getmSpeedPerTask();
					bandwidthLimiter.setMaxRate(speedPerTask);

					// Cancellation is checked after the read, so the chunk just read is neither
					// written nor counted.
					if (isCancelled())
						break;

					output.write(buffer, 0, len);

					downloadedSize += len;

					if (totalSize > 0) {
						// For example, 150000 of 600000 bytes gives 25, which is published only if
						// the last published value was 24 or lower.
						int percent = (int) (downloadedSize * 100 / totalSize);

						if (percent - currentPercent >= 1) {
							currentPercent = percent;

							publishProgress(percent);
						}
					} else {
						// Without a known size, progress is published at most once a second,
						// always as 0.
						if (System.currentTimeMillis() - lastDownloadedTime > 1000) {
							lastDownloadedTime = System.currentTimeMillis();
							publishProgress(0);
						}
					}
				}

				// If state is no longer LOADING, the loop ended through cancellation, and PAUSED
				// or ABORTED is returned.
				if (state == State.LOADING) {
					// A finished stream counts as FINISH when the byte count equals totalSize
					// exactly, or when the size is unknown (no Content-Length, -1); any other count
					// returns ERR and may be retried.
					if (downloadedSize == totalSize || totalSize < 0) {
						return State.FINISH;
					} else {
						return State.ERR;
					}
				} else {
					return state;
				}

			} finally {
				// The finally block closes both streams on every return from the write loop,
				// including early ones.
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			}

		} catch (IOException e) {
			// Any I/O failure becomes ERR, which the loop in doInBackground retries.
			e.printStackTrace();
			return State.ERR;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		log.i("id:" + getId() + ",   下载进度：" + downloadedSize);
		// The published value is only logged; listeners read the task fields instead.
		log.i("下载进度：" + values[0]);
		notifyListener();
	}

	/**
	 * State was already set by cancelTask; a paused file is kept for resuming, and only an aborted
	 * one is deleted.
	 */
	@Override
	protected void onCancelled(Integer result) {
		super.onCancelled(result);
		log.i("任务取消，下载状态：" + getStateStr() + ",时间：" + System.currentTimeMillis());
		downloader.caculateSpeedPerTask();
		notifyListener();

		// 下载任务被abort取消时，删除文件
		if (result == State.ABORTED) {
			try {
				File file = new File(filePath);
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// 用任务返回的结果更新任务状态
		state = result;
		downloader.caculateSpeedPerTask();
		log.i("onPostExecute :  下载状态：" + getStateStr());
		if (result == State.FINISH) {
			notifyListenerCompleted();
		} else {
			notifyListener();
		}
	}

	/**
	 * 开始运行任务，如果是初始化状态则从头开始,如果是暂停状态则，断点下载 task只能start一次，如果想已取消的任务进行下载， 则需要重写创建一个新的task
	 *
	 * @return 当前task或者新生成的task
	 */
	public DownloaderTask start() {
		// Returns null when this object itself was executed or nothing happened; otherwise the
		// caller must switch to the returned clone.
		DownloaderTask task = null;
		if (state == State.READY) {
			log.i("start ---》开始下载文件");
			try {
				executeOnExecutor(mExecutor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (state == State.LOADING) {
			// A LOADING task is executed only if it has never run; if it is running or done, the
			// call is refused.
			if (this.getStatus() == DownloadAsyncTask.Status.PENDING) {
				try {
					executeOnExecutor(mExecutor);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				log.w("task 不能执行start()操作 ---> id = " + id + ",state = "
						+ getStateStr() + ",异步任务Status:" + this.getStatus());
			}
		} else if (state == State.PAUSED) {
			// 当前任务已暂停，clone一个对象继续下载。
			task = resume();
		} else if (state == State.ERR) {
			log.i("start ---》下载任务状态是err，现在clone一个新task，重新下载文件");
			// The clone keeps downloadedSize and range support, so the retry can resume where the
			// failed run stopped.
			task = cloneTask();
			try {
				task.executeOnExecutor(mExecutor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (state == State.FINISH) {
			File file = new File(filePath);
			if (file.exists()) {
				log.i("start ---》下载任务状态是finish，下载文件存在，放弃下载");
				// Only the file's existence is checked; completion is reported as HTTP 200 without
				// any request.
				httpCode = HttpURLConnection.HTTP_OK;
				notifyListenerCompleted();
			} else {
				task = cloneTask();
				// Counts are reset, but range support is kept, so a resumable clone asks for
				// "bytes=0-".
				task.downloadedSize = 0;
				task.currentPercent = 0;
				try {
					task.executeOnExecutor(mExecutor);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			log.w("task 不能执行start()操作 ---> id = " + id + ",state = "
					+ getStateStr());
		}
		return task;
	}

	/**
	 * 暂停当前任务，在下载任务是LOADING状态时可以使用。
	 */
	public void pause() {
		if (state == State.LOADING) {
			// Without range support, a pause becomes an abort, which deletes the partial file.
			if (isRangesAcceptable) {
				log.i("pause ---》支持断点下载，执行pause操作");
				cancelTask(State.PAUSED);
			} else {
				log.i("pause ---》不支持断点下载，执行abort操作");
				abort();
			}
		} else {
			log.i("pause ---》下载任务不是loading状态，不执行暂停操作:" + getStateStr());
		}
	}

	/**
	 * 设置任务状态并取消异步任务。
	 */
	private void cancelTask(int stateTo) {
		// State must change before cancel(true), so the worker's isCancelled checks and
		// onCancelled see PAUSED or ABORTED rather than LOADING.
		state = stateTo;
		cancel(true);
	}

	/**
	 * 恢复下载任务，clone一个新的task以断点续传的方式继续下载。
	 *
	 * @return 一个新的task，或者为null（如果不是PAUSED状态，不做任何操作）
	 */
	public DownloaderTask resume() {
		DownloaderTask task;
		if (state == State.PAUSED) {
			log.i("resume ---》clone一个新task，继续下载文件");
			// The clone carries downloadedSize and range support, so it continues where this task
			// stopped.
			task = cloneTask();
			task.executeOnExecutor(mExecutor);
		} else {
			log.i("resume ---》下载任务不是paused状态，无法继续下载文件");
			task = null;
		}
		return task;
	}

	/**
	 * 中断下载，状态设为ABORTED，onCancelled()中会删除任务文件。
	 */
	public void abort() {
		if (state == State.LOADING) {
			cancelTask(State.ABORTED);
			log.i("abort ---》取消下载文件");
		} else {
			log.i("abort ---》下载任务不是loading状态，不执行取消操作");
		}
	}

	/**
	 * 生成更新js中task状态的脚本
	 */
	public static String getScriptOfUpdatingTask(int taskId, int state,
												 long downloadedSize, long totalSize) {
		// For task 7 the function updates rd.downloader.taskPool.task7, and logs to the console if
		// that entry is missing.
		return "function(){var task"
				+ " = rd.downloader.taskPool.task"
				+ taskId
				+ ";"
				+ "if(!task){console.log('task "
				+ taskId
				+ " not found.');}else{"
				+ "task.state = "
				+ state
				+ ";"
				+ "task.downloadedSize = "
				+ downloadedSize
				+ ";"
				+ "task.totalSize = "
				+ totalSize
				+ ";"
				+ "}}";
	}

	private void notifyListener() {
		log.i("下载状态改变，通知js，state：" + getStateStr());
		updateDownloader();

		// For task 7 after HTTP 200, each view with a non-empty slot 0 gets its callback with the
		// argument text "rd.downloader.taskPool.task7, 200".
		if (!listeners.isEmpty()) {
			for (Map.Entry<RDCloudView, List<String>> entry : listeners
					.entrySet()) {
				RDCloudView rdCloudView = entry.getKey();
				List<String> scripts = entry.getValue();
				if (!scripts.isEmpty()) {
					if (!TextUtils.isEmpty(scripts.get(0))) {
						// 0是 addEventListener
						String script = String.format("rd.downloader.taskPool.task%d, %d",
								getId(), httpCode);

						downloader.jsonCallBack(rdCloudView, false,
								scripts.get(0), script);
					}
				}
			}
		}
	}

	private void notifyListenerCompleted() {
		log.i("下载状态改变，通知js，state：" + getStateStr());
		updateDownloader();

		if (!listeners.isEmpty()) {
			for (Map.Entry<RDCloudView, List<String>> entry : listeners
					.entrySet()) {
				RDCloudView rdCloudView = entry.getKey();
				List<String> scripts = entry.getValue();
				// Lists built by the add methods always have two slots, so this only skips
				// malformed entries.
				if (scripts.size() == 2) {
					if (!TextUtils.isEmpty(scripts.get(1))) {
						// 1是 addCompletedListener
						String script = String.format("rd.downloader.taskPool.task%d, %d",
								getId(), httpCode);

						downloader.jsonCallBack(rdCloudView, false,
								scripts.get(1), script);
					}
				}
			}
		}
	}

	/**
	 * Runs on every notification: each view whose task map holds this id gets the update script,
	 * then the record is saved.
	 */
	private void updateDownloader() {
		final String script = getScriptOfUpdatingTask(id, state,
				downloadedSize, totalSize);
		// 更新task状态
		for (Map.Entry<RDCloudView, SparseArray<DownloaderTask>> entry : downloader
				.getTaskMap().entrySet()) {
			if (entry.getValue().get(id) != null) {
				downloader.jsCallback(entry.getKey(), false, script);
			}
		}
		// 更新记录
		downloader.updateDownloaderTaskOnDB(this);
	}

	public void addEventListener(RDCloudView rdCloudView, String eventListener) {
		log.i("初始化状态监听");
		if (!listeners.containsKey(rdCloudView)) {
			// Both slots are created together, so either listener can be registered first.
			List<String> list = new ArrayList<>(Arrays.asList("", ""));
			listeners.put(rdCloudView, list);
		}
		listeners.get(rdCloudView).set(0, eventListener);
	}

	public void removeEventListener(RDCloudView rdCloudView) {
		if (listeners.containsKey(rdCloudView)) {
			List<String> list = listeners.get(rdCloudView);
			// Only the slot is cleared; the view stays in the map until
			// removeListenersByRDCloudView.
			list.set(0, "");
		}
	}

	public void addCompletedListener(RDCloudView rdCloudView,
									 String completedListener) {
		log.i("初始化完成监听");
		if (!listeners.containsKey(rdCloudView)) {
			List<String> list = new ArrayList<>(Arrays.asList("", ""));
			listeners.put(rdCloudView, list);
		}
		listeners.get(rdCloudView).set(1, completedListener);
	}

	public void removeCompletedListener(RDCloudView rdCloudView) {
		if (listeners.containsKey(rdCloudView)) {
			List<String> list = listeners.get(rdCloudView);
			list.set(1, "");
		}
	}

	public void removeListenersByRDCloudView(RDCloudView rdCloudView) {
		listeners.remove(rdCloudView);
	}

	public int getState() {
		return state;
	}

	public int getId() {
		return id;
	}

	/**
	 * The labels are used only in log messages; an unknown value gets the default label.
	 */
	public String getStateStr() {
		String stateStr;
		switch (state) {
			case State.READY:
				stateStr = "初始化状态";
				break;
			case State.LOADING:
				stateStr = "下载中……";
				break;
			case State.PAUSED:
				stateStr = "下载暂停";
				break;
			case State.ABORTED:
				stateStr = "下载取消";
				break;
			case State.FINISH:
				stateStr = "下载成功";
				break;
			case State.ERR:
				stateStr = "下载错误";
				break;
			default:
				stateStr = "错误状态";
				break;
		}

		return stateStr;
	}

	/**
	 * 克隆一个task，将当前的下载信息和监听器传递给新的对象。
	 *
	 * @return 返回一个新的task
	 */
	private final DownloaderTask cloneTask() {
		// The option is copied field by field, and the id is kept, so the clone updates the same
		// JS taskPool entry and record.
		DownloadOption mOption = new DownloadOption(option.getMethod(),
				option.getFilePath(), option.getTimeout(), option.getRetry());

		DownloaderTask mTask = new DownloaderTask(id, hostId, url, filePath,
				mOption, downloader);
		mTask.downloadedSize = downloadedSize;
		mTask.totalSize = totalSize;
		mTask.isRangesAcceptable = isRangesAcceptable;

		if (!listeners.isEmpty()) {
			// putAll copies references, so both tasks share the same listener lists, and later add
			// or remove calls on either affect both.
			mTask.listeners.putAll(listeners);
		}

		return mTask;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("DownloaderTask{");
		sb.append("hostId=").append(hostId);
		sb.append(", id=").append(id);
		sb.append(", url='").append(url).append('\'');
		sb.append(", option=").append(option);
		sb.append(", state=").append(state);
		sb.append(", downloadedSize=").append(downloadedSize);
		sb.append(", totalSize=").append(totalSize);
		sb.append(", filePath='").append(filePath).append('\'');
		sb.append(", isRangesAcceptable=").append(isRangesAcceptable);
		sb.append(", httpManager=").append(httpManager);
		sb.append(", httpCode=").append(httpCode);
		sb.append(", currentPercent=").append(currentPercent);
		sb.append(", listeners=").append(listeners);
		sb.append(", downloader=").append(downloader);
		sb.append('}');
		return sb.toString();
	}
}
