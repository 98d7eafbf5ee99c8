/*
 * Collects app usage statistics (first launch, launches, increments, quits, page visits and
 * crashes) and posts each as a JSON request to Constants.BASE_URL through NetTask. One shared
 * instance, built by getInstance, gathers the app and device details, a location service and a
 * crash handler once, and reuses them for every event. Each event method, when online, first pulls
 * rows stored with ERR from its DAO, marks them SUNC, appends them after the new record and hands
 * the result to executeReq. executeReq stores records back with ERR when offline or when the task
 * reports "error", so later calls resend them. Permission results from the host activity must be
 * forwarded to onRequestPermissionsResult.
 */
package com.jaltatia.mobile.statistics.library.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.util.ChannelUtil;
import com.jaltatia.mobile.hybridframework.util.MetaDataUtils;
import com.jaltatia.mobile.hybridframework.util.ResourceUtil;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;
import com.jaltatia.mobile.statistics.library.dao.CrashDao;
import com.jaltatia.mobile.statistics.library.dao.FirstStartDao;
import com.jaltatia.mobile.statistics.library.dao.IncreateDao;
import com.jaltatia.mobile.statistics.library.dao.QuitDao;
import com.jaltatia.mobile.statistics.library.dao.StartDao;
import com.jaltatia.mobile.statistics.library.dao.StartPageDao;
import com.jaltatia.mobile.statistics.library.exception.CrashHandler;
import com.jaltatia.mobile.statistics.library.location.LocationService;
import com.jaltatia.mobile.statistics.library.model.AppDetail;
import com.jaltatia.mobile.statistics.library.model.AppOperTime;
import com.jaltatia.mobile.statistics.library.model.AppRunStatus;
import com.jaltatia.mobile.statistics.library.model.Crash;
import com.jaltatia.mobile.statistics.library.model.Data;
import com.jaltatia.mobile.statistics.library.model.DevDetail;
import com.jaltatia.mobile.statistics.library.model.ReqHeader;
import com.jaltatia.mobile.statistics.library.model.req.ErrorReq;
import com.jaltatia.mobile.statistics.library.model.req.ErrorReq.ErrorData;
import com.jaltatia.mobile.statistics.library.model.req.ErrorReq.ErrorInfo;
import com.jaltatia.mobile.statistics.library.model.req.FirstStartReq;
import com.jaltatia.mobile.statistics.library.model.req.IncreaseReq;
import com.jaltatia.mobile.statistics.library.model.req.PageReq;
import com.jaltatia.mobile.statistics.library.model.req.PageReq.AccessInfo;
import com.jaltatia.mobile.statistics.library.model.req.PageReq.PageData;
import com.jaltatia.mobile.statistics.library.model.req.QuitReq;
import com.jaltatia.mobile.statistics.library.model.req.QuitReq.QuitData;
import com.jaltatia.mobile.statistics.library.model.req.StartReq;
import com.jaltatia.mobile.statistics.library.model.req.StartReq.StartData;
import com.jaltatia.mobile.statistics.library.service.AppStatusService;
import com.jaltatia.mobile.statistics.library.service.DevDetailService;
import com.jaltatia.mobile.statistics.library.service.ReqHeaderService;
import com.jaltatia.mobile.statistics.library.service.StoreService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** 
  * 统计接口入口
  * 
  * 
  */
public class Api {

	/**
	 * Request codes given to ReqHeaderService, one per event kind.
	 */
	public final static String REQ_CODE_FIRST_START = "INTER240000";
	private final static String REQ_CODE_START = "INTER240001";
	private final static String REQ_CODE_INCREASE = "INTER240002";
	private final static String REQ_CODE_QUIT = "INTER240003";
	public final static String REQ_CODE_PAGE = "INTER240004";
	private final static String REQ_CODE_EXCEPTION = "INTER240005";
	/**
	 * Status values the DAOs store: ERR marks rows waiting to be resent, SUNC marks rows already
	 * taken for sending.
	 */
	public final static String ERR = "0";
	public final static String SUNC = "1";
	/**
	 * It joins the token seed and the getAppVerDev parts.
	 */
	public static final String HYPHEN_SYMBOL = "-";
	/**
	 * Type names that tell executeReq which DAO and record shape to use when a send fails.
	 */
	public static final String TYPE_FIRST = "first";
	public static final String TYPE_START = "start";
	public static final String TYPE_INCREATE = "increate";
	/**
	 * Keys used with StoreService for persisted flags and values.
	 */
	public static final String KEY_IS_FIRST_START = "isFirstStart";
	public static final String KEY_TOKEN_ID = "tokenId";
	public static final String KEY_START_PAGE_NAME = "startPageName";
	public static final String KEY_JSON = "json";
	private String appId;
	private Activity mActivity;
	/**
	 * Timestamp taken at the end of construction and passed to every AppStatusService this class
	 * creates.
	 */
	private long dradeId;
	private AppDetail appDetail;
	private DevDetail devDetail;
	/**
	 * Set by getInstance and cleared only by close().
	 */
	private static Api mInstance = null;
	private CrashHandler mCrashHandler;
	public static final String TYPE_CRASH = "crash";
	public static final String TYPE_START_PAGE = "start_page";
	public static final String TYPE_QUIT = "quit";
	private static final String TYPE_FIRST_RESEND = "first_resend";
	private LocationService mLocationService;
	/**
	 * Pending permission callbacks keyed by request code; an entry is removed once its result
	 * arrives.
	 */
	private HashMap<Integer, RequestPermissionCallback> mRequestPermissionMap=new HashMap<>();
	/**
	 * Holds the token thread until the phone-state permission result arrives; null when no such
	 * wait was set up or after it was released.
	 */
	private CountDownLatch mCountDownLatch;
    /**
     * Receives the raw permission result for the request code it was registered under.
     */
    public static interface RequestPermissionCallback{
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
	
	/**
	 * Builds the instance on the first call only; later calls return it and ignore act and tId
	 * until close() resets the reference.
	 */
	public static Api getInstance(Activity act,long tId){
		if (mInstance==null) {
			mInstance=new Api(act,tId);
		}
		return mInstance;
	}
	
	/**
	 * Order matters: BASE_URL and the app details are set before getTokenId, which derives the
	 * token from the app key and the device serial. A missing package only skips the app details,
	 * channel and crash handler; everything after the catch still runs.
	 */
	private Api(Activity act,long id){
		this.mActivity = act;
        Constants.BASE_URL = MetaDataUtils.getApplicationMetaData4String(mActivity, "rd_statistics_url");
		String appKey = act.getString(ResourceUtil.getResStringID("rd_staistics_app_key"));
        appDetail = new AppDetail();
		// DevDetailService receives this instance before the permission check below reads
		// mRequestPermissionMap.
		devDetail = DevDetailService.getInstance(mActivity, this).getDevice();
        PackageManager pm = act.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(act.getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(act.getPackageName(), 0);
            String appName = pm.getApplicationLabel(ai).toString();
            String appVersion = pi.versionName;
            setAppKey(appKey);
            setAppId(String.valueOf(id));
            setAppName(appName);
            setAppVersion(appVersion);
			// Element 0 is taken as the channel id and element 1 as its alias; both are skipped
			// when ChannelUtil returns null.
			String[] channelInfo = ChannelUtil.getChannel(act);
			if (channelInfo != null) {
				String channelId = channelInfo[0];
				setChannelId(channelId);
				String channelAlias = channelInfo[1];
				setChannelAlias(channelAlias);
			}
			CrashHandler handler = CrashHandler.getInstance();
			handler.init(mActivity);
			setCrashHandler(handler);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		//权限请求
		if (SystemUtil.isMarshmallow() && mRequestPermissionMap.containsKey(DevDetailService.REQUEST_READ_PHONE)) {
			mCountDownLatch=new CountDownLatch(1);
			Thread thread = new Thread("statistic_lib_permission_request_thread") {
				@Override
				public void run() {
					try {
						// An interruption is printed and the token is still computed.
						mCountDownLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getTokenId();

				}
			};
			thread.start();
		}
		else {
			getTokenId();
		}
		
		//初始化定位服务
		mLocationService =LocationService.getInstance(act,this); 
		// Location is requested once here; setAppLocation later reads whatever coordinates the
		// service holds at that time.
		mLocationService.request();
		dradeId=System.currentTimeMillis();
		
	}
	/**
	 * Keeps the first callback registered for a request code; a second call with a code still
	 * pending asks again but its callback is not stored. When SystemUtil.isMarshmallow() is false
	 * only the callback is stored and no request is made.
	 */
	@TargetApi(23)
	public void requestPermission(final RequestPermissionCallback callback
			,final String[] permissions,int requestCode) {
		//存入回调
		if (!mRequestPermissionMap.containsKey(requestCode)) {
			mRequestPermissionMap.put(requestCode, callback);
		}
		//请求权限
		if (SystemUtil.isMarshmallow()) {
            mActivity.requestPermissions(permissions, requestCode);
        }
	}
	//查询是否存在该权限
	public boolean existsPermissions(String[] permissions) {
		// Returns true only if every permission is granted; an empty array gives true.
		boolean permission = true;
		for (String per : permissions) {
			if (ActivityCompat.checkSelfPermission(mActivity,per) != PackageManager.PERMISSION_GRANTED) {
				permission = false;
				break;
			}
		}
		return permission;
	}
	
	//处理请求结果
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		// Results for codes with no registered callback are dropped, so neither the toast nor the
		// latch release happens for them. The host's callback runs first; then any denied entry
		// shows a toast on the UI thread.
		RequestPermissionCallback requestPermissionCallback = mRequestPermissionMap.get(requestCode);
		if (requestPermissionCallback!=null) {
			requestPermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (grantResults != null) {
				boolean isAllow=true;
				int permissionLength = grantResults.length;
				for (int index = 0; index < permissionLength; index++) {
					if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
						//用户拒绝
						isAllow=false;
						break;
					}
				}
				if (!isAllow) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            String requestPermissionError;
                            // A return of -1 means no permission in the array asks for a
                            // rationale, which selects request_permission_msg; any index selects
                            // request_permission_error.
                            if (shouldShowRequestPermissionsRationale(permissions) == -1) {
                                requestPermissionError = RDResourceManager.getInstance().getString("request_permission_msg");
                            }
                            else {
                                requestPermissionError = RDResourceManager.getInstance().getString("request_permission_error");
                            }
							Toast.makeText(mActivity, requestPermissionError, Toast.LENGTH_SHORT).show();
							
						}
					});
	
					
				}
			}
			// Only the phone-state result releases the waiting token thread, and clearing the
			// latch makes that happen once.
			if (mCountDownLatch!=null) {
				if (requestCode==DevDetailService.REQUEST_READ_PHONE) {
					mCountDownLatch.countDown();	
					mCountDownLatch=null;
				}
			}
			// Removing the entry lets a new callback be registered for the same code.
			mRequestPermissionMap.remove(requestCode);
		}
		
	}
    /**
     * Returns the index of the first permission for which ActivityCompat reports a rationale
     * should be shown, or -1 if none does.
     */
    private int shouldShowRequestPermissionsRationale(String[] permissions) {
        for (int i = 0, length = permissions.length; i < length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                return i;
            }
        }
	    return -1;
    }

    public long getDradeId() {
		return dradeId;
	}
	
	/**
	 * Only the static reference is cleared, so the next getInstance builds a fresh instance; this
	 * object keeps its own state.
	 */
	public void close(){
		mInstance = null;
	}
	
	//首次启动
	private void firstStart(){
		// Stored failed first-start payloads are resent first. Their rows are set to SUNC as soon
		// as the request is queued, and set back to ERR if this resend fails.
		if (isNetworkAvailable()) {
			FirstStartDao firstStartDao = new FirstStartDao(mActivity);
			boolean isHave = firstStartDao.query(Api.ERR);
			if (isHave) {
				Map<String, String> map = firstStartDao.queryAll(Api.ERR);
				executeReq(Constants.BASE_URL, map, TYPE_FIRST_RESEND);
				firstStartDao.update(Api.SUNC);
			}
		}
		// The first-start payload carries the full app and device details with the run status,
		// while later events send only the getAppVerDev string.
		ReqHeaderService reqHeaderService = new ReqHeaderService(mActivity, REQ_CODE_FIRST_START);
		ReqHeader reqHeader = reqHeaderService.getReqHeader();
		AppStatusService appStatusService=new AppStatusService(mActivity);
		appStatusService.setDradeId(dradeId);
		AppRunStatus appStatus = appStatusService.getAppStatus();
		setAppLocation(appStatus);
		Data data = new Data();
		
		data.setAppRunStatus(appStatus);
		data.setAppDetail(appDetail);
		data.setDevDetail(devDetail);
		
		FirstStartReq firstStartReq = new FirstStartReq();
		firstStartReq.setReqHeader(reqHeader);
		firstStartReq.setData(data);
		Map<String, String> map = createReqParams(Api.KEY_JSON, firstStartReq);
		// Sent even without a connection; executeReq then stores it with ERR. The flag below is
		// cleared either way, so this path runs once per install.
		executeReq(Constants.BASE_URL, map, Api.TYPE_FIRST, appDetail, devDetail, appStatus);
		setFirstStart(false);
	}

	//APP启动
	public void start(String pageName){
		// Nothing is sent or stored while no server URL is configured or pageName is empty.
		if (TextUtils.isEmpty(Constants.BASE_URL)) {
			return;
		}
		if (TextUtils.isEmpty(pageName)) {
			return;
		}

		// Same resend of failed first-start rows as in firstStart; when firstStart then runs it
		// queries for ERR rows again.
		if (isNetworkAvailable()) {
			FirstStartDao firstStartDao = new FirstStartDao(mActivity);
			boolean isHave = firstStartDao.query(Api.ERR);
			if (isHave) {
				Map<String, String> map = firstStartDao.queryAll(Api.ERR);
				executeReq(Constants.BASE_URL, map, TYPE_FIRST_RESEND);
				firstStartDao.update(Api.SUNC);
			}

		}
        List<AppRunStatus> statusList = null;
		// Stored start rows are read only for this page name and only when online; otherwise
		// statusList stays null.
		if (isNetworkAvailable()) {
			StartDao startDao = new StartDao(mActivity);
			boolean isHave = startDao.query(pageName, Api.ERR);
			if (isHave) {
                statusList = startDao.queryAll(pageName, Api.ERR);
				startDao.update(Api.SUNC);
			}
		}

		// Records the latest start page under KEY_START_PAGE_NAME, also on the first launch.
		StoreService.getInstance(mActivity).put(KEY_START_PAGE_NAME, pageName);

		// The first launch sends only the first-start event; crash reports go out only on later
		// launches.
		if (isFirstStart()) {
			firstStart();
		} else {
			ReqHeaderService reqHeaderService = new ReqHeaderService(mActivity, REQ_CODE_START);
			ReqHeader reqHeader = reqHeaderService.getReqHeader();
			AppStatusService appStatusService = new AppStatusService(mActivity);
			appStatusService.setDradeId(dradeId);
			AppRunStatus appStatus = appStatusService.getAppStatus();
			setAppLocation(appStatus);
			
			// The current status goes first, followed by any stored rows. All of them are passed for
			// re-storing on failure.
			List<AppRunStatus> startList = new ArrayList<>();
			startList.add(appStatus);
			if (statusList != null) {
				for (AppRunStatus appRunStatus : statusList) {
					startList.add(appRunStatus);
				}
			}
			StartData data = new StartData();
			data.setAppVerDev(getAppVerDev());
			data.setStartList(startList);

			StartReq startReq = new StartReq();
			startReq.setReqHeader(reqHeader);
			startReq.setData(data);

			Map<String, String> map = createReqParams(KEY_JSON, startReq);
			// Offline the stored rows were never read, so the array holds just the current status,
			// which is the single element the offline branch of executeReq stores.
			executeReq(Constants.BASE_URL, map, TYPE_START, startList.toArray());
			crash();
		}

	}
	
	//APP自增
	public void increate(){
        List<AppOperTime> appOperTimes = null;
		// Offline the stored AppOperTime rows are left untouched, so the list below holds only the
		// new record, which is what executeReq stores offline.
		if (isNetworkAvailable()) {
			IncreateDao increateDao = new IncreateDao(mActivity);
			boolean isHave = increateDao.query(Api.ERR);
			if (isHave) {
                appOperTimes = increateDao.queryAll(Api.ERR);
				increateDao.update(Api.SUNC);
			}
		}
		ReqHeaderService requestHeaderService = new ReqHeaderService(mActivity, REQ_CODE_INCREASE);
		ReqHeader reqHeader = requestHeaderService.getReqHeader();
		
		List<AppOperTime> incrPakageList = new ArrayList<>();
		AppOperTime appOperTime = new AppOperTime();
		// Operation time is the current epoch milliseconds written as a decimal string.
		appOperTime.setAppOperTime("" + System.currentTimeMillis());
		incrPakageList.add(appOperTime);

		if (appOperTimes != null) {
			for (AppOperTime operTime : appOperTimes) {
				incrPakageList.add(operTime);
			}
		}
		IncreaseReq.IncreaseData data = new IncreaseReq.IncreaseData();
		data.setAppVerDev(getAppVerDev());
		data.setIncrPakageList(incrPakageList);

		IncreaseReq req = new IncreaseReq();
		req.setReqHeader(reqHeader);
		req.setData(data);
		
		Map<String, String> map = createReqParams(KEY_JSON, req);
		// The new AppOperTime and the resent ones are all re-stored if this request fails.
		executeReq(Constants.BASE_URL, map, TYPE_INCREATE, incrPakageList.toArray());
	}
	
	public void quit() {
		List<AppRunStatus> statusList = null;
		// Same resend pattern as start: stored quit rows are merged only when online, and offline
		// the list holds only the current status.
		if (isNetworkAvailable()) {
			QuitDao quitDao = new QuitDao(mActivity);
			boolean isHave = quitDao.query(Api.ERR);
			if (isHave) {
				statusList = quitDao.queryAll(Api.ERR);
				quitDao.update(Api.SUNC);
			}
		}
		ReqHeaderService requestHeaderService = new ReqHeaderService(mActivity, REQ_CODE_QUIT);
		ReqHeader reqHeader = requestHeaderService.getReqHeader();

		AppStatusService appStatusService = new AppStatusService(mActivity);
		appStatusService.setDradeId(dradeId);
		AppRunStatus appStatus = appStatusService.getAppStatus();
		setAppLocation(appStatus);

		List<AppRunStatus> quitList = new ArrayList<>();
		quitList.add(appStatus);
		if (statusList != null) {
			for (AppRunStatus appRunStatus : statusList) {
				quitList.add(appRunStatus);
			}
		}
		QuitData quitData = new QuitData();
		quitData.setAppVerDev(getAppVerDev());
		quitData.setQuitList(quitList);

		QuitReq quitReq = new QuitReq();
		quitReq.setReqHeader(reqHeader);
		quitReq.setData(quitData);

		Map<String, String> map = createReqParams(KEY_JSON, quitReq);
		// The current status and the resent ones are all re-stored if this request fails.
		executeReq(Constants.BASE_URL, map, TYPE_QUIT, quitList.toArray());
	}

	/**
	 * Unlike the other events, the header is built before the stored rows are read, and the page
	 * name is stored after the send is started.
	 */
	public void startPage(String pageName) {
		ReqHeaderService requestHeaderService = new ReqHeaderService(mActivity, REQ_CODE_PAGE);
		ReqHeader reqHeader = requestHeaderService.getReqHeader();
        List<AccessInfo> accessInfoList = null;
		if (isNetworkAvailable()) {
			StartPageDao startPageDao = new StartPageDao(mActivity);
			// The DAO returns stored keys for this page; only keys equal to pageName load their
			// rows and mark them SUNC, so an empty list leaves accessInfoList null.
			List<String> keys = startPageDao.query(pageName, Api.ERR);
			for (String key : keys) {
				if (pageName.equals(key)) {
                    accessInfoList = startPageDao.queryAll(key);
					startPageDao.update(pageName, Api.SUNC);
				}
			}
		}

		AccessInfo accessInfo = new AccessInfo();
		accessInfo.setAppAccessUrl(pageName);
		accessInfo.setAppAccessTime(String.valueOf(System.currentTimeMillis()));
		List<AccessInfo> infos = new ArrayList<>();
		infos.add(accessInfo);
		if (accessInfoList != null) {
			for (AccessInfo info : accessInfoList) {
				infos.add(info);
			}
		}
		PageData pageData = new PageData();
		pageData.setAppVerDev(getAppVerDev());
		pageData.setAccessInfo(infos);

		PageReq pageReq = new PageReq();
		pageReq.setReqHeader(reqHeader);
		pageReq.setData(pageData);

		Map<String, String> map = createReqParams(Api.KEY_JSON, pageReq);

		// Only the new access record is passed, so a failed send stores it alone.
		executeReq(Constants.BASE_URL, map, TYPE_START_PAGE, accessInfo);
		StoreService.getInstance(mActivity).put(KEY_START_PAGE_NAME, pageName);
	}
	
	/**
	 * Does nothing unless a crash handler is set and returns at least one crash; an IOException
	 * while reading the crashes is printed and nothing is sent.
	 */
	public void crash(){
		if (mCrashHandler != null) {
			try {
				List<Crash> crashs = mCrashHandler.getCrashs();
				if (crashs != null && crashs.size() >= 1) {
                    List<ErrorInfo> errorInfos = null;
					if (isNetworkAvailable()) {
						CrashDao crashDao = new CrashDao(mActivity);
						boolean isHave = crashDao.query(Api.ERR);
						if (isHave) {
                            errorInfos = crashDao.queryAll(Api.ERR);
							crashDao.update(Api.SUNC);
						}
					}
					ReqHeaderService requestHeaderService = new ReqHeaderService(mActivity, REQ_CODE_EXCEPTION);
					ReqHeader reqHeader = requestHeaderService.getReqHeader();
					
					List<ErrorInfo> errorInfo = new ArrayList<>();
					// Each crash gets the current send time as its error time, together with its
					// message and page name.
					for (Crash crash : crashs) {
						ErrorInfo info = new ErrorInfo();
						info.setErrorDec(crash.getCrashMessage());
						info.setAppAccessUrl(crash.getPageName());
						info.setErrorTime(System.currentTimeMillis());

						errorInfo.add(info);
					}
					if (errorInfos != null) {
						for (ErrorInfo storedInfo : errorInfos) {
							errorInfo.add(storedInfo);
						}
					}
					ErrorData errorData = new ErrorData();
					errorData.setAppVerDev(getAppVerDev());
					errorData.setErrorInfo(errorInfo);
					
					ErrorReq errorReq = new ErrorReq();
					errorReq.setReqHeader(reqHeader);
					errorReq.setData(errorData);
					
					Map<String, String> map = createReqParams(Api.KEY_JSON, errorReq);
					// The whole list is passed as one object, matching the obj[0] list cast in
					// executeReq.
					executeReq(Constants.BASE_URL, map, TYPE_CRASH, errorInfo);
					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public void sendCrashReportsToServer() {

		crash();
	}

	
	public void setAppKey(String appKey){
		appDetail.setAppKey(appKey);
	}

    /**
     * The id is also kept in a field because getAppVerDev appends it.
     */
    private void setAppId(String appId) {
        appDetail.setAppId(appId);
        this.appId = appId;
    }

    public void setAppName(String appName){
		appDetail.setAppName(appName);
	}

	public void setAppVersion(String appVersion){
		appDetail.setAppVersion(appVersion);
	}
	
	public void setChannelId(String channelId){
		appDetail.setChannelId(channelId);
	}
	
	public void setChannelAlias(String channelAlias){
		appDetail.setChannelName(channelAlias);
	}

	/**
	 * Assigned by both setStatisticsCallback and setCallback.
	 */
	private StatisticsCallback mCallback;

	public void setStatisticsCallback(StatisticsCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * 获取tokenId，与当前生成的不一致时更新存储
	 *
	 * @return tokenId
	 */
	public String getTokenId() {
		// Compares the stored token with one derived now; when they differ or nothing is stored,
		// the new one replaces it, so the store is written only on a change.
		String oldTokenId = StoreService.getInstance(mActivity).getString(Api.KEY_TOKEN_ID);
		String newTokenId = makeTokenId();
		if (TextUtils.isEmpty(oldTokenId) || !newTokenId.equals(oldTokenId)) {
			oldTokenId = newTokenId;
			StoreService.getInstance(mActivity).put(Api.KEY_TOKEN_ID, oldTokenId);
		}
		return oldTokenId;
	}
	
	// 生成key
	private String makeTokenId() {
		/**
		 * 生成规则： 应用Key-设备序列号
		 */
		String tmpKey = null;
		// Builds "appKey-deviceSn" and turns it into a name-based UUID, so the same key and serial
		// always yield the same token string across runs.
		if (appDetail != null) {
			tmpKey = appDetail.getAppKey() + HYPHEN_SYMBOL + devDetail.getDeviceSn();
			UUID uuid = UUID.nameUUIDFromBytes(tmpKey.getBytes());
			tmpKey = uuid.toString();
		}
		return tmpKey;
	}

	public void setCallback(StatisticsCallback callback) {
		mCallback = callback;
	}

	/**
	 * Defaults to true when nothing is stored; firstStart sets it to false after sending.
	 */
	private boolean isFirstStart() {
		return StoreService.getInstance(mActivity).getBoolean(Api.KEY_IS_FIRST_START, true);
	}
	
	public void setFirstStart(boolean isFirstStart) {
		StoreService.getInstance(mActivity).put(Api.KEY_IS_FIRST_START, isFirstStart);
	}
	
	/**
	 * Wraps the fastjson serialization of object as the single value under key, the form NetTask
	 * receives.
	 */
	private Map<String, String> createReqParams(String key, Object object) {
		Map<String, String> map = new HashMap<>();
		map.put(key, JSON.toJSONString(object));
		return map;
	}
	
	/**
	 * obj must match type. first takes AppDetail, DevDetail and AppRunStatus. start and quit take
	 * AppRunStatus records. increate takes AppOperTime records. start_page takes AccessInfo. crash
	 * takes List<ErrorInfo>. first_resend takes nothing and sets the stored first-start rows back
	 * to ERR on failure. A null or unknown type stores nothing on failure.
	 */
	private void executeReq(String url, Map<String, String> map, final String type, final Object... obj) {
		// Online, records are stored only if the task callback reports "error"; offline they are
		// stored at once. Offline only obj[0] is stored for start, quit and increate, and
		// first_resend has no offline branch because its callers run it only when online.
		if (isNetworkAvailable()) {
			NetTask netTask = new NetTask(url, map);
			netTask.setCallback(new StatisticsCallback() {
				@Override
				public void onCallback(String str) {
					if("error".equals(str)) {
						if (TYPE_START_PAGE.equals(type)) {
							StartPageDao startPageDao = new StartPageDao(mActivity);
							startPageDao.insert((AccessInfo) obj[0], getAppVerDev(), Api.ERR);
						} else if (TYPE_FIRST.equals(type)) {
							FirstStartDao firstStartDao = new FirstStartDao(mActivity);
							firstStartDao.insert((AppDetail) obj[0], (DevDetail) obj[1], (AppRunStatus) obj[2], Api.ERR);
						} else if (TYPE_CRASH.equals(type)) {
							CrashDao crashDao = new CrashDao(mActivity);
							crashDao.insert((List<ErrorInfo>) obj[0], Api.ERR);
						} else if (TYPE_QUIT.equals(type)) {
							QuitDao quitDao = new QuitDao(mActivity);
							for (Object status : obj) {
								quitDao.insert((AppRunStatus) status, Api.ERR);
							}
						} else if (TYPE_INCREATE.equals(type)) {
							IncreateDao increateDao = new IncreateDao(mActivity);
							for (Object operTime : obj) {
								increateDao.insert((AppOperTime) operTime, getAppVerDev(), Api.ERR);
							}
						} else if (TYPE_START.equals(type)) {
							StartDao startDao = new StartDao(mActivity);
							for (Object status : obj) {
								startDao.insert((AppRunStatus) status, Api.ERR);
							}
						} else if (TYPE_FIRST_RESEND.equals(type)) {
							FirstStartDao firstStartDao = new FirstStartDao(mActivity);
							firstStartDao.update(Api.ERR);
						}
						
					}
				}
			});
			netTask.execute();
		} else {
			if (TYPE_START.equals(type)) {
				StartDao startDao = new StartDao(mActivity);
				startDao.insert((AppRunStatus) obj[0], Api.ERR);
			} else if (TYPE_FIRST.equals(type)) {
				FirstStartDao firstStartDao = new FirstStartDao(mActivity);
				firstStartDao.insert((AppDetail) obj[0], (DevDetail) obj[1], (AppRunStatus) obj[2], Api.ERR);
			} else if (TYPE_INCREATE.equals(type)) {
				IncreateDao increateDao = new IncreateDao(mActivity);
				increateDao.insert((AppOperTime) obj[0], getAppVerDev(), Api.ERR);
			} else if (TYPE_START_PAGE.equals(type)) {
				StartPageDao startPageDao = new StartPageDao(mActivity);
				startPageDao.insert((AccessInfo) obj[0], getAppVerDev(), Api.ERR);
			} else if (TYPE_QUIT.equals(type)) {
				QuitDao quitDao = new QuitDao(mActivity);
				quitDao.insert((AppRunStatus) obj[0], Api.ERR);
			} else if (TYPE_CRASH.equals(type)) {
				CrashDao crashDao = new CrashDao(mActivity);
				crashDao.insert((List<ErrorInfo>) obj[0], Api.ERR);
			}
		}
	}

	/**
	 * Links the handler back to this Api; a null handler makes crash() do nothing.
	 */
	public void setCrashHandler(CrashHandler crashHandler) {
		mCrashHandler = crashHandler;
		if (mCrashHandler != null) {
			mCrashHandler.setApi(this);
		}
	}

	/**
	 * Joins app key, app version, device serial and app id with HYPHEN_SYMBOL, e.g. key "k",
	 * version "1.2", serial "S", id "7" give "k-1.2-S-7"; an empty string if either detail object
	 * is null.
	 */
	public String getAppVerDev() {
		if (appDetail == null||devDetail==null) {
			return "";
		}
		return appDetail.getAppKey() + HYPHEN_SYMBOL + appDetail.getAppVersion() + HYPHEN_SYMBOL + devDetail.getDeviceSn()+
                HYPHEN_SYMBOL + appId;
	}
    /**
     * Coordinates are stored as strings built from the service's values; without a location
     * service the status keeps whatever it had.
     */
    private void setAppLocation(AppRunStatus appStatus){
		if (mLocationService!=null) {
			appStatus.setAppLatitude(""+mLocationService.getLatitude());
			appStatus.setAppLongitude(""+mLocationService.getLongitude());
		}
	}
	/**
	 * 判断当前网络连接是否可用
	 *
	 * @return {@code true} 可用，否则，{@code false}
	 */
	private boolean isNetworkAvailable() {
		// Counts as available only when an active network exists, reports connected and is in
		// state CONNECTED.
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

}
