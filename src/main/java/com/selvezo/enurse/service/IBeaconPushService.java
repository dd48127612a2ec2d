/*
 * Ranges nearby iBeacons in a background Android service, reduces each 10-second window of
 * sightings to one chosen room beacon and one chosen elder beacon, tracks check-in and check-out
 * against an elder beacon, and uploads the results. The ranging callback feeds readings into two
 * synchronized maps. A Timer posts PULL every 10 s and SEND every minute as Intents to a Handler
 * on its own thread, where push picks a winner per map, clears the maps, updates the static
 * checkInfo and appends records to an in-memory cache. SEND uploads that cache together with the
 * current worker's database rows, or moves the cache into the database when there is no network or
 * the server rejects the data. Thresholds and the worker id come from Prefs in initData, which
 * runs again on CHANGE_CONFIG.
 */
package com.selvezo.enurse.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.IBeaconCommitInfo;
import com.selvezo.dsc.json.IBeaconEntity;
import com.selvezo.dsc.json.IBeaconInfo;
import com.selvezo.dsc.json.IbeaconConfig;
import com.selvezo.dsc.json.Response;
import com.selvezo.enurse.App;
import com.selvezo.enurse.util.IBeaconDBUtils;
import com.selvezo.enurse.util.IBeaconDataObserver;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.util.ServiceUtil;
import com.selvezo.enurse.ws.Protocol;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler.Callback runs all timer and start-command work one message at a time on the handler
 * thread; IBeaconConsumer receives the connection to the ranging service.
 */
public class IBeaconPushService extends Service implements Handler.Callback, IBeaconConsumer {
    /**
     * handleMessage understands these actions; the timers send PULL and SEND themselves, and
     * CHANGE_CONFIG reloads settings from Prefs.
     */
    public static final String ACTION_PULL = "com.selvezo.enurse.service.IBeaconPushService.PULL";

    public static final String ACTION_SEND = "com.selvezo.enurse.service.IBeaconPushService.SEND";

    public static final String ACTION_CHANGE_CONFIG = "com.selvezo.enurse.service.IBeaconPushService.CHANGE_CONFIG";

    String TAG = "IBeaconPushService";
    private Handler handler;
    private Looper looper;
    /**
     * Static and set only by initData from KEY_WORKER_ID, default 0; sendIbeacon refuses to upload
     * while it is 0.
     */
    private static int workerId;
    // 数据缓存
    private List<IBeaconInfo> beaconCache = new ArrayList<IBeaconInfo>();

    /**
     * One Timer an instance: onDestroy cancels it, so a stopped instance pulls and sends no more.
     */
    private Timer timer = new Timer();
    // BeaconManager
    private IBeaconManager mIBeaconManager = IBeaconManager.getInstanceForApplication(this);
    /**
     * Scratch holder for the winner of the latest push pass; both push methods overwrite it, so
     * after push() it holds the elder winner.
     */
    private IBeaconEntity minIBeaconEntity;

    // 本间信标队列
    private Map<String, IBeaconEntity> mRoomIBeaconEntityMap = new HashMap<String, IBeaconEntity>();
    // 老人信标队列
    private Map<String, IBeaconEntity> mElderIBeaconEntityMap = new HashMap<String, IBeaconEntity>();

    // 配置信息
    private IbeaconConfig mIbeaconConfig;

    // 临近老人信标
    private IBeaconEntity mNearElderIbeaconEntity;
    /**
     * Starts as "0", which no generated id can equal because every id begins with the hex of a
     * major from 20 to 27, so the first close elder reading is always published.
     */
    private String mOldNearElderId = "0";

    /**
     * With a PULL every 10 s, check-in takes four counted windows (about 40 s) and check-out takes
     * eight straight missed windows (about 80 s).
     */
    private static final int atLeastCheckInTimes = 4; // 每10秒一次
    private static final int atLeastCheckOutTimes = 8; // 每10秒一次

    /**
     * Static, so one check state is shared by every instance in the process and outlives a service
     * restart inside it; only setCheckInfo writes it, on the handler thread.
     */
    public static CheckInfo checkInfo = new CheckInfo();

    /**
     * worktag counts close windows before check-in; noWorktag counts missed windows in both
     * phases; a time of 0 means not set.
     */
    public static class CheckInfo {
        public String checkId; // 打卡记录号
        public long checkInTime = 0; // 打卡进入时间
        public long checkOutTime = 0; // 打卡离开时间
        public int noWorktag = 0; // 未工作计数
        public int worktag = 0; // 进入工作计数
    }

    /**
     * Runs once the ranging service is bound: installs the callback, then ranges over a region
     * with no identifiers, which matches every beacon.
     */
    @Override
    public void onIBeaconServiceConnect() {
        // The callback runs outside the PushService handler thread, which is why the put and push
        // methods share one lock.
        mIBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                if (iBeacons.size() > 0) {
                    mNearElderIbeaconEntity = new IBeaconEntity(-1, -1, 10000, mIbeaconConfig.getMaxDistance());

                    for (IBeacon iBeacon : iBeacons) {
                        if (null != iBeacon) {
                            // 逐个保存信标信息
                            if (iBeacon.getMajor() >= 16 && iBeacon.getMajor() <= 19) {
                                putIBeaconInRoomMap(iBeacon);
                            } else if (iBeacon.getMajor() >= 20 && iBeacon.getMajor() <= 27) {
                                // A single reading under 0.5 also names the near elder at once,
                                // apart from the averaged per-window choice.
                                if (iBeacon.getAccuracy() < 0.5) {

                                    // The id is the major in hex followed by the minor in hex
                                    // left-padded to four digits, e.g. major 20 and minor 5 give
                                    // "140005", the same shape as tagNo in uploads.
                                    String nearElderId = Integer.toHexString(iBeacon.getMajor())
                                            + String.format("%4s", Integer.toHexString(iBeacon.getMinor())).replace(
                                            " ", "0");
                                    // Only a change is published and stored, so an elder who stays
                                    // close does not trigger a notification and a Prefs write on
                                    // every callback.
                                    if (!mOldNearElderId.equals(nearElderId)) {
                                        mOldNearElderId = nearElderId;
                                        IBeaconDataObserver.getInstance().changeNearElder(mOldNearElderId);
                                        Prefs prefs = Prefs.getInstance(App.getCtx());
                                        prefs.putNearElderString("KEY_NEAR_ELDER_ID", mOldNearElderId);
                                    }
                                }
                                putIBeaconInElderMap(iBeacon);
                            }
                        }
                    }

                    if (mNearElderIbeaconEntity.getMajor() != -1 && mNearElderIbeaconEntity.getMinor() != -1
                            && mNearElderIbeaconEntity.getAccuracy() == 10000) {
                    }
                }
            }
        });

        try {
            mIBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All setup is done only on API 18 and above; the timers start after ranging is bound and
        // settings are loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mIBeaconManager.bind(this);
            initData();
            // Every PULL, SEND and CHANGE_CONFIG runs on this single thread, so push, upload and
            // the cache never run at the same time as each other.
            HandlerThread handlerThread = new HandlerThread("PushService");
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new Handler(looper, this);
            // 每10s扫描一次
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The timer thread only hands an Intent to the handler, so the work keeps its
                    // one-at-a-time order with start commands.
                    Intent i = new Intent();
                    i.setAction(ACTION_PULL);
                    Message message = Message.obtain(handler);
                    message.obj = i;
                    handler.sendMessage(message);
                }
            }, 10 * 1000, 10 * 1000);
            // 每1分钟执行一次
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // First SEND after 10 s, then every 60 s, so one upload covers about six PULL
                    // windows with up to two records each.
                    Intent i = new Intent();
                    i.setAction(ACTION_SEND);
                    Message message = Message.obtain(handler);
                    message.obj = i;
                    handler.sendMessage(message);
                }
            }, 1 * 10 * 1000, 1 * 60 * 1000);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start checks Bluetooth again and queues the Intent behind pending timer messages;
        // with START_STICKY the system may restart the service with a null Intent, which
        // handleMessage ignores.
        verifyBluetooth();
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        return START_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A missing Intent, a missing action or an unknown action is dropped; returning true tells
        // Handler the message is consumed.
        Intent intent = (Intent) msg.obj;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_PULL)) {
                    push();
                } else if (action.equals(ACTION_SEND)) {
                    sendIbeacon();
                } else if (action.equals(ACTION_CHANGE_CONFIG)) {
                    initData();
                }
            }
        }
        return true;
    }

    private void push() {
        // Room first, then elder; only the elder pass drives the check-in counters.
        pushMinRoomIBeacon();
        pushMinElderIBeacon();
    }

    private synchronized void pushMinRoomIBeacon() {
        // Sentinel start: ids of -1 and accuracy 10000 mean nothing was chosen, and the check
        // before caching tests for exactly these values.
        minIBeaconEntity = new IBeaconEntity(-1, -1, 10000, mIbeaconConfig.getMaxDistance());

        Iterator<Map.Entry<String, IBeaconEntity>> iter = getRoomIBeaconEntityMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IBeaconEntity> entry = iter.next();
            IBeaconEntity ib = entry.getValue();
            // A beacon qualifies when its valid readings exceed half its total, with integer
            // division: a total of 5 needs 3 valid, a total of 1 needs 1.
            if (ib.getValidNumber() > ib.getTotalNumber() / 2) {
                // 取某个tagNo的均值
                ib.setAccuracy(ib.getAccuracy() / ib.getValidNumber());
                // The most valid readings wins; on a tie the smaller mean distance wins.
                if (ib.getValidNumber() > minIBeaconEntity.getValidNumber()) {
                    minIBeaconEntity = ib;
                } else if (ib.getValidNumber() == minIBeaconEntity.getValidNumber()) {
                    if (minIBeaconEntity.getAccuracy() > ib.getAccuracy()) {
                        minIBeaconEntity = ib;
                    }
                }
            }
        }
        // State 1 means near, i.e. the mean is within nearRoomDistance (default 5); the 10000
        // sentinel always gets 0.
        if (minIBeaconEntity.getAccuracy() <= mIbeaconConfig.getNearRoomDistance()) {
            minIBeaconEntity.setState(1);
        } else {
            minIBeaconEntity.setState(0);
        }
        // Clearing starts a fresh window for the next PULL; the winner is still held by
        // minIBeaconEntity.
        getRoomIBeaconEntityMap().clear();
        IBeaconDataObserver.getInstance().refresh(
                "workerId:" + workerId + " majorId:" + minIBeaconEntity.getMajor() + " minorId:"
                        + minIBeaconEntity.getMinor() + " state:" + minIBeaconEntity.getState() + " distance:"
                        + minIBeaconEntity.getAccuracy());
        // The refresh above reports the sentinel too, but only a real winner becomes a cache
        // record.
        if (minIBeaconEntity.getMajor() != -1 && minIBeaconEntity.getMinor() != -1
                && minIBeaconEntity.getAccuracy() != 10000) {
            IBeaconInfo beaconInfo = new IBeaconInfo();
            beaconInfo.setMajor(minIBeaconEntity.getMajor());
            beaconInfo.setMinor(minIBeaconEntity.getMinor());
            beaconInfo.setCreationTime(System.currentTimeMillis());
            beaconInfo.setDistance(minIBeaconEntity.getAccuracy());
            beaconInfo.setState(minIBeaconEntity.getState());
            beaconInfo.setWorkerId(workerId);
            beaconCache.add(beaconInfo);
        }

    }

    /**
     * The ranging callback writes the maps while the handler thread reads and clears them: the
     * put and push methods hold this same lock for all their use of a map.
     */
    synchronized public Map<String, IBeaconEntity> getRoomIBeaconEntityMap() {
        return mRoomIBeaconEntityMap;
    }

    synchronized public Map<String, IBeaconEntity> getElderIBeaconEntityMap() {
        return mElderIBeaconEntityMap;
    }

    /**
     * Same selection as the room pass, but near state uses nearElderDistance, and the winner,
     * sentinel included, is passed to setCheckInfo.
     */
    private synchronized void pushMinElderIBeacon() {
        minIBeaconEntity = new IBeaconEntity(-1, -1, 10000, mIbeaconConfig.getMaxDistance());

        Iterator<Map.Entry<String, IBeaconEntity>> iter = getElderIBeaconEntityMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IBeaconEntity> entry = iter.next();
            IBeaconEntity ib = entry.getValue();
            if (ib.getValidNumber() > ib.getTotalNumber() / 2) {
                // 取某个tagNo的均值
                ib.setAccuracy(ib.getAccuracy() / ib.getValidNumber());
                if (ib.getValidNumber() > minIBeaconEntity.getValidNumber()) {
                    minIBeaconEntity = ib;
                } else if (ib.getValidNumber() == minIBeaconEntity.getValidNumber()) {
                    if (minIBeaconEntity.getAccuracy() > ib.getAccuracy()) {
                        minIBeaconEntity = ib;
                    }
                }
            }
        }
        if (minIBeaconEntity.getAccuracy() <= mIbeaconConfig.getNearElderDistance()) {
            minIBeaconEntity.setState(1);
        } else {
            minIBeaconEntity.setState(0);
        }

        getElderIBeaconEntityMap().clear();
        IBeaconDataObserver.getInstance().refresh(
                "workerId:" + workerId + " majorId:" + minIBeaconEntity.getMajor() + " minorId:"
                        + minIBeaconEntity.getMinor() + " state:" + minIBeaconEntity.getState() + " distance:"
                        + minIBeaconEntity.getAccuracy());

        // Runs for every window before caching, so a window with no qualifying elder beacon counts
        // as a miss: its 10000 distance is above the default confirm distance of 0.6.
        setCheckInfo(minIBeaconEntity);

        if (minIBeaconEntity.getMajor() != -1 && minIBeaconEntity.getMinor() != -1
                && minIBeaconEntity.getAccuracy() != 10000) {
            IBeaconInfo beaconInfo = new IBeaconInfo();
            beaconInfo.setMajor(minIBeaconEntity.getMajor());
            beaconInfo.setMinor(minIBeaconEntity.getMinor());
            beaconInfo.setCreationTime(System.currentTimeMillis());
            beaconInfo.setDistance(minIBeaconEntity.getAccuracy());
            beaconInfo.setState(minIBeaconEntity.getState());
            beaconInfo.setWorkerId(workerId);
            beaconCache.add(beaconInfo);
        }
    }

    /**
     * Two phases: before check-in it counts close windows of one elder; after check-in it counts
     * misses until check-out. Close means a mean distance under confirmServiceMaxDistance.
     */
    public void setCheckInfo(IBeaconEntity iBeaconEntity) {
        // With no elder recorded, any leftover counters and times are stale, so all are zeroed;
        // this also follows every check-out, which blanks checkId.
        if (TextUtils.isEmpty(checkInfo.checkId)) {
            checkInfo.worktag = 0;
            checkInfo.noWorktag = 0;
            checkInfo.checkInTime = 0;
            checkInfo.checkOutTime = 0;
        }
        // A checkInTime of 0 marks the not-yet-checked-in phase.
        if (checkInfo.checkInTime == 0) {
            // 还没有开始工作

            // 计算工作中入 或出
            if (iBeaconEntity.getAccuracy() < mIbeaconConfig.getConfirmServiceMaxDistance()) {
                // 本次服务老人信标
                if (TextUtils.isEmpty(checkInfo.checkId)) {
                    // 第一次工作
                    checkInfo.checkId = iBeaconEntity.getKey();
                    // The first close reading sets the elder and starts worktag at 1.
                    checkInfo.worktag = 0;
                    checkInfo.noWorktag = 0;
                    checkInfo.worktag++;
                } else {
                    // 已经做了部分工作。可能因为移动设备异常
                    if (checkInfo.checkId.equals(iBeaconEntity.getKey())) {
                        // 老人没有改变
                        checkInfo.worktag++;
                    } else {
                        // 如果老人改变。需要重新计数。避免移动设备异常，需要重新计数的问题。
                        checkInfo.checkId = iBeaconEntity.getKey();
                        // A close reading of a different elder restarts the count for that elder,
                        // so check-in needs four windows on one elder.
                        checkInfo.worktag = 0;
                        checkInfo.noWorktag = 0;
                        checkInfo.worktag++;
                    }
                }
            } else {
                // 非本次服务老人信标
                if (checkInfo.worktag != 0) {
                    // 有工作过,
                    checkInfo.noWorktag++;
                }
            }

            // Three misses after counting started drop the attempt but keep checkId, e.g. near,
            // near, far, far, far takes worktag from 2 back to 0.
            if (checkInfo.noWorktag >= 3) {
                checkInfo.worktag = 0;
                checkInfo.noWorktag = 0;
                checkInfo.checkInTime = 0;
                checkInfo.checkOutTime = 0;
            }

            // 大于最少工作时间，进入工作
            if (checkInfo.worktag >= atLeastCheckInTimes) {
                // Check-in time is back-dated to the first counted window: with noWorktag 1 the
                // offset is (1 + 4) × 10 s = 50 s. The visit is then stored in Prefs with the
                // check-out time reset to 0.
                checkInfo.worktag = 0;
                checkInfo.checkInTime = System.currentTimeMillis()- (checkInfo.noWorktag + atLeastCheckInTimes) * 10 * 1000;
                checkInfo.checkOutTime = 0;
                checkInfo.noWorktag = 0;
                Prefs prefs = Prefs.getInstance(App.getCtx());
                prefs.putCheckIdString("KEY_CHECK_ID", checkInfo.checkId);
                prefs.putCheckInTimeLong("KEY_CHECK_IN_TIME", checkInfo.checkInTime);
                prefs.putCheckOutTimeLong("KEY_CHECK_OUT_TIME", 0);
            }

        } else {
            // 已经工作
            if (iBeaconEntity.getAccuracy() < mIbeaconConfig.getConfirmServiceMaxDistance()) {
                // After check-in, a close reading of the same elder clears the miss count; a close
                // reading of another elder, or any far reading, is a miss, so eight misses in a
                // row end the visit.
                if (checkInfo.checkId.equals(iBeaconEntity.getKey())) {
                    // 单一计数
                    checkInfo.noWorktag = 0;
                } else {
                    // 其他老人的
                    checkInfo.noWorktag++;
                }
            } else {
                checkInfo.noWorktag++;
            }

            if (checkInfo.noWorktag >= atLeastCheckOutTimes) {
                checkInfo.worktag = 0;
                checkInfo.noWorktag = 0;
                checkInfo.checkInTime = 0;
                // Check-out is back-dated by the eight missed windows, 80 s; only the check-out
                // time is written to Prefs, and the blank checkId makes the next call zero every
                // counter.
                checkInfo.checkOutTime = System.currentTimeMillis() - atLeastCheckOutTimes * 10 * 1000;
                checkInfo.checkId = "";
                Prefs prefs = Prefs.getInstance(App.getCtx());
                prefs.putCheckOutTimeLong("KEY_CHECK_OUT_TIME", checkInfo.checkOutTime);
            }
        }
    }

    /**
     * 添加信标到map中
     */
    public synchronized void putIBeaconInRoomMap(IBeacon iBeacon) {
        IBeaconEntity tempIBeaconEntity = new IBeaconEntity(iBeacon.getMajor(), iBeacon.getMinor(),
                iBeacon.getAccuracy(), mIbeaconConfig.getMaxDistance());
        String key = tempIBeaconEntity.getKey();
        Map<String, IBeaconEntity> map = getRoomIBeaconEntityMap();
        if (map.containsKey(key)) {
            IBeaconEntity ib = map.get(key);
            tempIBeaconEntity.setAccuracy(tempIBeaconEntity.getAccuracy() * tempIBeaconEntity.getValidNumber()
                    + ib.getAccuracy());
            tempIBeaconEntity.setTotalNumber(tempIBeaconEntity.getTotalNumber() + ib.getTotalNumber());
            tempIBeaconEntity.setValidNumber(tempIBeaconEntity.getValidNumber() + ib.getValidNumber());
        }
        getRoomIBeaconEntityMap().put(key, tempIBeaconEntity);
    }

    /**
     * 添加信标到map中
     */
    public synchronized IBeaconEntity putIBeaconInElderMap(IBeacon iBeacon) {
        IBeaconEntity tempIBeaconEntity = new IBeaconEntity(iBeacon.getMajor(), iBeacon.getMinor(),
                iBeacon.getAccuracy(), mIbeaconConfig.getMaxDistance());
        String key = tempIBeaconEntity.getKey();
        Map<String, IBeaconEntity> map = getElderIBeaconEntityMap();
        if (map.containsKey(key)) {
            IBeaconEntity ib = map.get(key);
            tempIBeaconEntity.setAccuracy(tempIBeaconEntity.getAccuracy() * tempIBeaconEntity.getValidNumber()
                    + ib.getAccuracy());
            tempIBeaconEntity.setTotalNumber(tempIBeaconEntity.getTotalNumber() + ib.getTotalNumber());
            tempIBeaconEntity.setValidNumber(tempIBeaconEntity.getValidNumber() + ib.getValidNumber());
        }
        getElderIBeaconEntityMap().put(key, tempIBeaconEntity);
        return tempIBeaconEntity;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Runs from onCreate and again on CHANGE_CONFIG; IbeaconConfig takes the elder distance
        // before the room distance, the reverse of the order the keys are read in.
        Prefs preference = Prefs.getInstance(this);
        int preMinSize = preference.getInt("KEY_MIN_SIZE", 3);
        int preMaxDistance = preference.getInt("KEY_MAX_DISTANCE", 8);
        int preNearRoomDistance = preference.getInt("KEY_ROOM_DISTANCE", 5);
        int preNearElderDistance = preference.getInt("KEY_ELDER_DISTANCE", 5);
        float confirmServiceMaxDistance = preference.getFloat("KEY_CONFIRM_SERVICE_MAX_DISTANCE", 0.6f);
        workerId = preference.getInt("KEY_WORKER_ID", 0);
        mIbeaconConfig = new IbeaconConfig(preMinSize, preMaxDistance, preNearElderDistance, preNearRoomDistance,
                confirmServiceMaxDistance);
        minIBeaconEntity = new IBeaconEntity(-1, -1, 10000, mIbeaconConfig.getMaxDistance());
    }

    /**
     * 推送信标数据到服务端
     */
    private void sendIbeacon() {
        // 获取网络连接状态
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network counts as online.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // 网络连接可用
        if (activeInfo != null) {
            // 查询本地数据库
            final IBeaconDBUtils dbUtils = new IBeaconDBUtils(this);
            final int workerIdByXml = workerId;
            // With worker 0 nothing is uploaded or stored this round; the cache stays in memory
            // until a later SEND.
            if (workerIdByXml == 0) {
                IBeaconDataObserver.getInstance().checkResp("错误：workerId=0 请尝试重新登陆！");
            } else {
                // Stored rows are loaded first, so records kept while offline go out in the same
                // request as the new ones.
                final List<IBeaconInfo> dbIBeaconList = dbUtils.queryAllByWorkerId(workerIdByXml);
                // 上传缓存和数据库的信标数据
                sendIBeaconInfoToNet(dbIBeaconList);
            }
        } else {
            // 如果网络连接不可用
            IBeaconDataObserver.getInstance().checkResp("网络连接不可用!");
            // 保存到本地数据库
            pushIBeaconInfoToDB();
        }
    }

    @Override
    public void onDestroy() {
        // Stops ranging, both schedules, the timer and the handler thread; the static checkInfo
        // keeps its state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mIBeaconManager.unBind(this);
            ServiceUtil.stopSchedule(this, ACTION_PULL);
            ServiceUtil.stopSchedule(this, ACTION_SEND);
            timer.cancel();
            looper.quit();
            super.onDestroy();
        }
    }

    /**
     * On code 0 the worker's stored rows and the cache are cleared. On any other code only the
     * cache moves into the database, where the older rows still are. If the submit throws, nothing
     * is cleared, so the same data goes out on the next SEND.
     */
    private void sendIBeaconInfoToNet(List<IBeaconInfo> dbIBeaconList) {
        List<IBeaconInfo> list = new ArrayList<IBeaconInfo>();
        if (dbIBeaconList != null) {
            list.addAll(dbIBeaconList);
        }
        list.addAll(beaconCache);

        // The expected count is reported before the empty check, so a round with no data still
        // reports 0.
        IBeaconDataObserver.getInstance().checkResp("开始上传...本次预计上传" + list.size() + "条");

        // 如果无数据，直接退出
        if (list.size() == 0) {
            return;
        }

        List<IBeaconCommitInfo> commitEntities = new ArrayList<IBeaconCommitInfo>();
        IBeaconCommitInfo commitEntity = null;
        for (IBeaconInfo entity : list) {
            // tagNo is the major in hex followed by the minor in hex padded to four digits, e.g.
            // major 16 and minor 300 give "10012c".
            String tagNo = Integer.toHexString(entity.getMajor()) + this.strAppendLeft(Integer.toHexString(entity.getMinor()));
            commitEntity = new IBeaconCommitInfo();
            commitEntity.setDistance(entity.getDistance());
            commitEntity.setCreationTime(entity.getCreationTime());
            commitEntity.setApproach(entity.getState());
            commitEntity.setTagNo(tagNo);
            commitEntity.setWorkerId(entity.getWorkerId());
            commitEntities.add(commitEntity);
        }

        JSONArray jsonArray = new JSONArray();
        for (IBeaconCommitInfo entity : commitEntities) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Every field is sent as a string, e.g. a distance of 1.0 becomes "1.0" and a
                // state of 1 becomes "1".
                jsonObject.put("distance", entity.getDistance() + "");
                jsonObject.put("tagNo", entity.getTagNo());
                jsonObject.put("approach", entity.getApproach() + "");
                jsonObject.put("creationTime", entity.getCreationTime() + "");
                jsonObject.put("workerId", entity.getWorkerId() + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        String data = jsonArray.toString();
        Logger.d(TAG + "-->IBeaconCommitEntity-->" + data);

        Response resp;
        try {
            resp = Protocol.submitIBeaconData(this, "info", data);
            if (resp.getCode() == 0) {
                Logger.d(TAG + "-->resp.getCode()-->0");
                IBeaconDBUtils dbUtils = new IBeaconDBUtils(this);
                dbUtils.deleteAllByWorkerId(workerId);
                IBeaconDataObserver.getInstance().checkResp("上传成功" + list.size() + "条数据");
                beaconCache.clear();
            } else {
                IBeaconDataObserver.getInstance()
                        .checkResp("上传失败！code:" + resp.getCode() + "error:" + resp.getError());
                pushIBeaconInfoToDB();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 把内存中的Ibeacon信息写入数据库
     */
    private void pushIBeaconInfoToDB() {
        // Moves every cached record into the database and then empties the cache; an empty cache
        // does nothing.
        if (beaconCache.size() != 0) {
            for (IBeaconInfo beaconInfo : beaconCache) {
                IBeaconDBUtils dbUtils = new IBeaconDBUtils(this);
                dbUtils.insert(beaconInfo);
            }
            beaconCache.clear();
        }
    }

    /**
     * 字符串左填充0至4位
     */
    private String strAppendLeft(String str) {
        // Pads to four characters; an input of five or more characters returns an empty string,
        // which a 16-bit minor in hex never produces.
        StringBuilder sb = new StringBuilder();
        if (str.length() == 0) {
            sb.append("0000");
        } else if (str.length() == 1) {
            sb.append("000");
            sb.append(str);
        } else if (str.length() == 2) {
            sb.append("00");
            sb.append(str);
        } else if (str.length() == 3) {
            sb.append("0");
            sb.append(str);
        } else if (str.length() == 4) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * verify whether bluetooth is available
     */
    private void verifyBluetooth() {
        // If the manager reports Bluetooth unavailable, the default adapter is told to enable it;
        // any RuntimeException, including a missing adapter, is shown as a toast instead.
        try {
            if (!IBeaconManager.getInstanceForApplication(this).checkAvailability()) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                mBluetoothAdapter.enable();
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, "蓝牙不可用！", Toast.LENGTH_SHORT).show();
        }
    }
}
