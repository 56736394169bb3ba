package io.renlatra.tag;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.GattCommand;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import org.json.JSONObject;

public class LeService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>, LocationListener {


    ArrayList<JSONObject> pendingActions;


    AMReceiver connectReceiver;

    String currentAddress, currentLocName;
    Location geofenceLocation;
    String lastAddress = null;
    Location lastLocation = null;


    BluetoothAdapter bluetoothAdapter;
    AMReceiver stateReceiver;

    String lastAction;
    Date lastActionTime;
    Date lastUpdateTime;


    Location currentLocation;
    JSONObject currentJson;

    int lastVolume;
    AMReceiver amReceiverOne, alarmReceiver;


    /**
     * This is the GATT command queue. Index 0 is the command in flight while connectionBusy is
     * set.
     */
    ArrayList<GattCommand> connectedGatts;

    SimpleDateFormat dateFormat;





    public GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    MediaPlayer alarmPlayer;

    Vibrator vibrator;
    Handler handler;
    private IBinder binder = new LocalBinder();

    private Boolean alarmsEnabled = true;
    private Boolean initialized = false;
    private Boolean followTags = false;
    private Boolean bleInitialized = false;
    private Boolean autoAddEnabled = false;
    private Boolean alertSent = false;

    public boolean scanning = false;
    public boolean alarmsScheduled = false;
    public boolean connected = false;
    public boolean connecting = false;
    boolean displayOn = false;

    int connectingTagId = -1;

    /**
     * -1 means no tag is awaiting an alarm sync.
     */
    int pendingTagId = -1;

    long lastScanStart = 0L;
    long lastLocationMillis = 0L;
    int retryCount = 0;
    int bleRestartCount = 0;


    private BroadcastReceiver scanCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each scan-complete broadcast starts the next scan.
            startScan();
        }
    };

    Date lastScanTime;
    boolean connectionBusy = false;
    String cachedGcmId = "";
    String cachedDeviceId = "";
    public BleStateReceiver bleStateReceiver = new BleStateReceiver();


    public void removeTagOperations(TagDevice tag) {
        byte[] bytes2 = {0x0c};


        // cancel other requests
        boolean showResponse = true;
        int i = 0;
        if (connectionBusy) {
            i = 1;
        }
        // While connectionBusy is set, the command at index 0 is the one in flight, so the scan
        // starts at 1 and never removes it. After each removal, i-- cancels the i++ below so the
        // element that shifted into slot i is still checked.
        while (i < connectedGatts.size()) {
            GattCommand _gatt = connectedGatts.get(i);
            if (_gatt.isAckFor(tag)) {
                connectedGatts.remove(i);
                i--;
            } else if (_gatt.isReplyFor(tag)) {

                // Only the first queued reply for this tag is kept. Every later reply for the same
                // tag is dropped, so at most one survives.
                if (showResponse == false) {
                    connectedGatts.remove(i);
                    i--;
                }

                showResponse = false;
            }
            i++;
        }

        // the operation in progress is left alone if it is for this tag

        if (connectionBusy) {
            // If the in-flight command is already a reply for this tag, nothing new is queued and
            // alertSent is left as it was.
            GattCommand _gatt = connectedGatts.get(0);
            if (_gatt != null) {
                if (_gatt.isReplyFor(tag)) {
                    return;
                }
            }
        }


        // The 0x0c write is queued only when no reply for this tag was left in the queue, so one
        // call adds at most one such write.
        if (showResponse) {
            GattCommand _qGatt = new GattCommand(2, bytes2, AppUtils.secondBleUuid, tag.gatt); //Add to queue
            enqueueWrite(_qGatt);
            alertSent = false;
        }

    }

    public void scheduleNextScan() {

        try {

            // there is scan process going on

            if (scanning) {

                // scanning is cleared before anything else, so a second call does nothing until a
                // new scan sets it again.
                scanning = false;
                BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                scanner.stopScan(scanCallback);

                if (AppUtils.account != null) {

                    long mScanInterval = 5; // seconds

                    // Scan gap by retryCount: 0–4 gives 5 s, 5–14 gives 25 s, 15 and above gives
                    // 60 s. retryCount is not reset in this method.
                    if (retryCount >= 5) {

                        if (retryCount >= 15) {
                            mScanInterval = 60;
                        } else {
                            mScanInterval = 25; // i.e 25 seconds
                        }
                    }


                    long mWaitMillis;


                    boolean chargingOrFull = isPluggedIn(getApplicationContext());

                    // On battery with alarms on and auto-add off, the wait depends on followTags
                    // and cgpsEnabled. Otherwise it is 4 s while following or auto-adding, 15 s
                    // when plugged in and 60 s when not.
                    if (!autoAddEnabled && alarmsEnabled && !chargingOrFull) {

                        if (followTags) {


                            mWaitMillis = mScanInterval * 1000;
                            retryCount++; // lengthens mScanInterval on later runs
                        } else if (AppUtils.account.cgpsEnabled == 1 && retryCount < 5) {

                            // wait one minute, at most five times in a row

                            mWaitMillis = 60000;
                            retryCount++;

                        } else {

                            mWaitMillis = 100;
                        }

                    } else {

                        if (autoAddEnabled || followTags) {
                            mWaitMillis = 4000;
                        } else {

                            if (chargingOrFull) {
                                mWaitMillis = 15000;
                            } else {
                                mWaitMillis = 60000;
                            }
                        }
                    }


                    // set alarm
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        // nothing is scheduled for the 100 ms wait

                        if (mWaitMillis != 100) {

                            // On older platforms a 100 ms wait schedules neither the alarm nor the
                            // delayed scan.
                            lastLocationMillis = mWaitMillis;


                            if (alarmsEnabled) {
                                long restartAt = SystemClock.elapsedRealtime() + mWaitMillis;
                                stateReceiver.scheduleAlarm(getApplicationContext(), 0, restartAt);
                            }

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startScan();
                                }
                            }, mWaitMillis);

                        }

                    } else {



                        if (!alarmsEnabled) {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    startScan();

                                }
                            }, mWaitMillis);

                        } else {


                            try {


                                // the job runs no later than 15 seconds or the wait, whichever is longer
                                long mDeadlineMillis = 15000;
                                // The deadline is the longer of 15000 ms and the wait. For
                                // example, a 4000 ms wait gives 15000 ms and a 60000 ms wait gives
                                // 60000 ms.
                                if (mWaitMillis > 15000) mDeadlineMillis = mWaitMillis;

                                // scan in idle mode
                                JobScheduler jobScheduler2;
                                jobScheduler2 = (JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);

                                // stop existing
                                try {

                                    // All scan jobs share id -1123, so cancelling first leaves at
                                    // most one pending.
                                    jobScheduler2.cancel(-1123);

                                } catch (Exception ex) {

                                    ex.printStackTrace();

                                }

                                ComponentName mServiceComponent = new ComponentName(getApplication(), LeScanService.class);
                                JobInfo.Builder builder = new JobInfo.Builder(-1123, mServiceComponent);
                                // The job never runs sooner than 5 s, even for shorter waits.
                                builder.setMinimumLatency(5000);
                                builder.setOverrideDeadline(mDeadlineMillis);

                                // Every scheduled job advances retryCount, which lengthens
                                // mScanInterval on later runs.
                                retryCount++;

                                builder.setRequiresDeviceIdle(false);
                                builder.setRequiresCharging(false);
                                jobScheduler2.schedule(builder.build());

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }


                        }
                    }


                    String manufacturer = Build.MANUFACTURER;


                    if (!bleInitialized) { // if ble not initialized


                        Date _now = new Date();
                        long duration = Long.MAX_VALUE; // initially last scan time not set


                        if (lastScanTime != null) { // if its set, assign its value
                            duration = _now.getTime() - lastScanTime.getTime();
                        }


                        // 6000000 ms is 100 minutes. The manufacturer is matched as a lowercase
                        // substring.
                        if ((lastScanTime == null || (duration > 6000000))
                                && manufacturer != null && manufacturer.toLowerCase().matches(".*(lemobile|oneplus|asus|lenovo).*")) {

                            Thread backgroundThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });

                            backgroundThread.start();


                        }
                    }
                }
            }


        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    public void resetTagCounters(final TagDevice tag) {

        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The state is reset on a new thread. colorChannels is replaced with three
                    // zero channels rather than cleared in place.
                    tag.alarmState = 0;

                    tag.colorChannels = new ArrayList<>();
                    tag.colorChannels.add(0);
                    tag.colorChannels.add(0);
                    tag.colorChannels.add(0);


                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }
        });

        backgroundThread.start();

    }

    public void refreshTagStates() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Both flags are rebuilt from the tag list. followTags is set if any tag has a
                    // status other than 1, and bleInitialized if any tag has status 1. Null
                    // entries are ignored.
                    followTags = false;
                    bleInitialized = false;

                    //Check if all tags are connected
                    if (AppUtils.account != null) {
                        for (int i = 0; i < AppUtils.account.tags.size(); i++) {

                            TagDevice tag = AppUtils.account.tags.get(i);

                            if (tag != null && tag.status != 1) {
                                followTags = true;
                            } else if (tag != null && tag.status == 1) {
                                bleInitialized = true;
                            }
                        }

                        // scan if need to follow tags

                        if (followTags) {

                            startScan();
                        }

                        // Geofences are registered again only when no tag has status 1.
                        if (!bleInitialized) {

                            reRegisterGeofences();

                        }
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            }
        }).start();
    }

    public void sendClockSync(TagDevice tag) {
        byte[] bytes2 = new byte[5];
        bytes2[0] = 0x06;

        // gidaUserId must parse as a long. A NumberFormatException here is not caught and nothing
        // is queued.
        long fullTime = Long.parseLong(AppUtils.account.gidaUserId);

        //Write the lower four bytes, little-endian
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(fullTime);
        byte[] hex = buffer.array();
        // Little-endian puts the lowest byte first. For example, 258 becomes {0x06, 0x02, 0x01,
        // 0x00, 0x00}, and bits above 32 are dropped.
        for (int i = 1; i <= 4; i++) {
            bytes2[i] = hex[i - 1];
        }

        GattCommand _qGatt = new GattCommand(2, bytes2, AppUtils.secondBleUuid, tag.gatt); //Add to queue
        enqueueWrite(_qGatt);


        tag.batteryWarning = 1;
    }

    public void refreshAlarmTimes() {

        //Schedule alarms for the all the tags
        if (AppUtils.account != null) {

            try {

                //First remove all existing alarms
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    try {
                        // Mute alarms use id tagId + 1000. All of them are cancelled before any
                        // are rescheduled, so a cleared muteUntil leaves no stale alarm.
                        connectReceiver.cancelAlarm(getApplicationContext(), (tag.tagId + 1000));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    //If the current muteShutoff has a time set
                    if (tag.muteUntil != null) {
                        try {
                            long time2 = dateFormat.parse(tag.muteUntil).getTime();
                            long current = new Date().getTime();

                            // This is the remaining milliseconds until muteUntil. Zero or less
                            // means the mute has already ended.
                            long targetTime = time2 - current;

                            //If time has passed
                            if (targetTime <= 0) {
                                //Clear it
                                tag.muteUntil = null;
                                tag.isMuted = 0;
                                readTagAndQueue(tag);
                            } else {
                                //Schedule next mute time
                                connectReceiver.scheduleAlarm(getApplicationContext(), (tag.tagId + 1000), (targetTime + SystemClock.elapsedRealtime()));
                                readTagAndQueue(tag);
                            }
                        } catch (Exception ex) {
                            // A muteUntil that fails to parse skips only this tag, and the account
                            // is still saved.
                            ex.printStackTrace();
                        }
                    }
                }
                //Now save
                AppUtils.account.save(getApplicationContext());


            } catch (Exception ex) {

                ex.printStackTrace();
            }


        }
    }

    public void sendAlarmSync(TagDevice tag) {
        byte[] bytes2 = new byte[5];
        bytes2[0] = 0x0a;


        long fullTime = Long.parseLong(AppUtils.account.gidaUserId);

        //Write the lower four bytes, little-endian
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(fullTime);
        byte[] hex = buffer.array();
        for (int i = 1; i <= 4; i++) {
            bytes2[i] = hex[i - 1];
        }

        GattCommand _qGatt = new GattCommand(2, bytes2, AppUtils.secondBleUuid, tag.gatt); //Add to queue
        enqueueWrite(_qGatt);

        // pendingTagId records which tag the 0x0a write was sent to. -1 means none.
        pendingTagId = tag.tagId;

    }

    public void processOperationQueue() {
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one GATT operation runs at a time. The head stays in connectedGatts
                    // with connectionBusy set until it is answered or the retry task fires. It is
                    // removed here only when it is skipped or fails.
                    if (connectionBusy == true || connectedGatts.size() == 0) //If the operation is busy, or if the queue is empty
                    {
                        return;
                    }
                    final GattCommand command = connectedGatts.get(0);
                    connectionBusy = true;

                    //Retrieving tag to control
                    final TagDevice multiTag = findTagByGatt(command.gatt);
                    // Commands whose gatt matches no known tag, or a tag with tagId 255, are
                    // dropped and the next one is tried.
                    if (multiTag == null || multiTag.tagId == 255) {
                        try {
                            connectedGatts.remove(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        connectionBusy = false;
                        processOperationQueue();
                        return;
                    }
                    // A null gatt or a tag with status 0 also drops the head without sending
                    // anything.
                    if (command.gatt == null || multiTag.status == 0) {
                        connectedGatts.remove(0);
                        connectionBusy = false;
                        processOperationQueue();
                        return;
                    }

                    // the GATT call runs on the handler's thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // opType 1 reads and opType 2 writes. Any other value sends
                                // nothing but still arms the retry timer below and keeps the queue
                                // busy.
                                if (command.opType == 1) {

                                    //Obtain characteristic to issue read command
                                    BluetoothGattCharacteristic characteristic = command.gatt.getService(AppUtils.firstBleUuid).getCharacteristic(
                                            command.characteristicId
                                    );
                                    //Enabling notification for the characteristic
                                    command.gatt.setCharacteristicNotification(characteristic, true);
                                    //Reading the characteristic
                                    command.gatt.readCharacteristic(characteristic);
                                } else if (command.opType == 2) { //When write instruction is found
                                    //Obtain characteristic to write the value to
                                    BluetoothGattCharacteristic characteristic = command.gatt.getService(AppUtils.firstBleUuid).getCharacteristic(
                                            command.characteristicId
                                    );
                                    //Setup notification for the characteristic
                                    command.gatt.setCharacteristicNotification(characteristic, true);
                                    //Setting the write method
                                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    //Set the value that needs to be written
                                    characteristic.setValue(command.value);
                                    //Write the characteristic
                                    command.gatt.writeCharacteristic(characteristic);
                                }

                                //Detecting for timeout scenario

                                cachedGcmId = command.gatt.getDevice().getAddress();
                                // cachedGcmId holds the device address and cachedDeviceId the
                                // characteristic UUID of the command just sent. writeRetryTask
                                // runs 4000 ms later unless it is cancelled first.
                                cachedDeviceId = command.characteristicId.toString();
                                handler.postDelayed(writeRetryTask, 4000);


                            } catch (Exception ex) {
                                // On failure the link is dropped, the busy flag is cleared and the
                                // head is removed before the next command is tried, so one bad
                                // command cannot stall the queue.
                                if (command.gatt != null) {
                                    command.gatt.disconnect();
                                }
                                connectionBusy = false;
                                if (connectedGatts.size() > 0) {
                                    connectedGatts.remove(0);
                                }
                                processOperationQueue();

                                ex.printStackTrace();
                            }
                        }

                    });


                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            }
        });

        backgroundThread.start();

    }

    /**
     * -1 means no notification volume is saved to restore.
     */
    int savedVolume = -1;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                // Only permanent loss of focus stops the alarm. Transient losses and ducking leave
                // it playing.
                case AudioManager.AUDIOFOCUS_LOSS:
                    stopAlarm();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            }
        }
    };
    private Runnable stopAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                stopAlarm();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    boolean isFetchingLocation = false;
    boolean forceUpdate = false;

    private Runnable locationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // When the fetch times out, the last known location is used before updates stop.
                refreshLocation();
                stopLocationUpdates();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public class LocalBinder extends Binder {
    }

    public void stopAlarm() {
        try {

            //If vibration was running
            if (vibrator != null) {
                vibrator.cancel();
            }
            // The vibrator is cancelled even when no player is active. Everything below runs only
            // if alarmPlayer exists.
            vibrator = null;

            if (alarmPlayer != null) {


                alarmPlayer.pause();
                alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;

                //Restore previous volume
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                try {

                    // savedVolume of -1 means no volume was saved. It is reset afterwards so a
                    // second stopAlarm cannot restore again. lastVolume is passed as the ringer
                    // mode.
                    if (savedVolume >= 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        audioManager.setRingerMode(lastVolume);
                    }

                    savedVolume = -1;

                } catch (Exception ex) {

                    ex.printStackTrace();
                }


                try {
                    // The receiver may not be registered, so the failure is ignored.
                    unregisterReceiver(volumeReceiver);
                } catch (Exception ex) {


                }

                audioManager.abandonAudioFocus(audioFocusListener);
                try {
                    // This removes the pending timed stop so it does not fire after a manual stop.
                    handler.removeCallbacks(stopAlarmRunnable);
                } catch (Exception ex) {


                }

                // Every tag's queued operations are trimmed and lastAlertAt is cleared once the
                // alarm ends.
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {

                    TagDevice tag = AppUtils.account.tags.get(i);

                    removeTagOperations(tag);

                    tag.lastAlertAt = null;
                }

            }


        } catch (Exception ex) {

            ex.printStackTrace();

        }


    }


    public void resetAlarms() {
        alarmsScheduled = false;
        scheduleAlarms();
    }

    public void scheduleAlarms() {
        
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The alarms are scheduled once until resetAlarms clears alarmsScheduled. A
                    // missing account leaves the flag unset, so a later call retries.
                    if (alarmsScheduled || AppUtils.account == null) {
                        return; // runs once until reset
                    }




                    //Cancel the existing alarms
                    amReceiverOne.cancelAlarm(getApplicationContext(), 1);
                    // Ids 1 and 2 belong to the first and second alarm times. Cancelling both
                    // first means a cleared time no longer fires.
                    alarmReceiver.cancelAlarm(getApplicationContext(), 2);

                    Boolean bandAvailable = false;

                    for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                        TagDevice tag = AppUtils.account.tags.get(i);
                        // Alarms apply only when some tag has mode 2. Otherwise the work is marked
                        // done without scheduling.
                        if (tag.mode == 2) {
                            bandAvailable = true;
                            break;
                        }
                    }

                    if (!bandAvailable) {
                        alarmsScheduled = true;
                        return;
                    }

                    if (AppUtils.activityProvider.firstAlarmTime == null && AppUtils.activityProvider.secondAlarmTime == null) {
                        alarmsScheduled = true;
                        return;
                    }

                    if (AppUtils.activityProvider.firstAlarmTime != null) {
                        Date time2 = new Date();
                        //Hours
                        time2.setHours(AppUtils.activityProvider.firstAlarmTime.getHours());
                        //Minutes
                        time2.setMinutes(AppUtils.activityProvider.firstAlarmTime.getMinutes());
                        //Seconds
                        time2.setSeconds(0);

                        //The time is earlier than the current time
                        if (time2.getTime() < new Date().getTime()) {
                            // The time is set to today at h:m:00 and moved forward 86400000 ms (24
                            // h) if already past. For example, at 22:00 a 07:30 alarm goes to
                            // tomorrow's 07:30.
                            long time3 = time2.getTime();
                            //Add one day to get to a future date
                            time2.setTime(time3 + 86400000);
                        }

                        long targetTime = time2.getTime();
                        //Schedule the alarm
                        amReceiverOne.scheduleAlarm(getApplicationContext(), 1, targetTime);
                    }

                    if (AppUtils.activityProvider.secondAlarmTime != null) {
                        Date time2 = new Date();
                        //Hours
                        time2.setHours(AppUtils.activityProvider.secondAlarmTime.getHours());
                        //Minutes
                        time2.setMinutes(AppUtils.activityProvider.secondAlarmTime.getMinutes());
                        //Seconds
                        time2.setSeconds(0);

                        //The time is earlier than the current time
                        if (time2.getTime() < new Date().getTime()) {
                            long time3 = time2.getTime();
                            //Add one day to get to a future date
                            time2.setTime(time3 + 86400000);
                        }

                        long targetTime = time2.getTime();
                        //Schedule the alarm
                        alarmReceiver.scheduleAlarm(getApplicationContext(), 2, targetTime);
                    }

                    // This is set only after both alarms are scheduled. An exception above leaves
                    // it false, so the next call tries again.
                    alarmsScheduled = true;

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            }
        });

        backgroundThread.start();
    }

    public void enableBluetooth() {

        bluetoothAdapter.enable();
    }

    public void startLocationClient() {


        // The client and the request are built once and reused. Connection results come back
        // through this service's callbacks.
        if (googleApiClient == null) {

            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addApi(LocationServices.API)
                    .build();
        }


        //Default location updates at intervals of 2 seconds
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            //Setting Priority to high accuracy to enable GPS
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Updates every 2 s, and never faster, even when other apps request more often.
            locationRequest.setInterval(2000L);
            //If another app is requesting at greater speed then we will have them...
            locationRequest.setFastestInterval(2000L);

        }


        //If client is not connected, connect it
        if (!googleApiClient.isConnected()) {
            // connect() is called only when not connected, so repeated calls do not reconnect.
            googleApiClient.connect();
        }

    }


    public boolean isLocationEnabled() {
        boolean enabled = false;

        try {

            boolean canAccessLocation = true;

            // Without fine location permission this reports disabled, as it does on any exception.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                canAccessLocation = false;
            }

            if (canAccessLocation) {
                LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Either the GPS or the network provider counts as enabled.
                enabled = gpsEnabled || networkEnabled;
            }


        } catch (Exception ex) {

        }

        return enabled;
    }


    public void stopLocationUpdates() {
        try {


            try {
                // The timeout runnable is removed first so it cannot call refreshLocation after
                // updates stop.
                handler.removeCallbacks(locationTimeoutRunnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (googleApiClient != null && googleApiClient.isConnected()) {

                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }

            // The flag is cleared even when the client was not connected.
            isFetchingLocation = false;

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The restart broadcast is sent before teardown.
        sendBroadcast(new Intent("io.renlatra.tag.restartservice"));

        if (autoAddEnabled) {
            setScanEnabled(false);
        }

        // This stops a running scan and schedules the next one before receivers are removed.
        if (scanning) {
            scheduleNextScan();
        }
        try {

            unregisterReceiver(bleStateReceiver);
            unregisterReceiver(bluetoothStateReceiver);
            unregisterReceiver(tagActionReceiver);
            unregisterReceiver(locationReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(tagFoundReceiver);
            unregisterReceiver(commandReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(scanCompleteReceiver);

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        //stop location updates when the service is destroyed
        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopLocationUpdates();
            googleApiClient.disconnect();

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prepareService();
        // prepareService runs on every start, but initialize runs only until initialized is set.
        if (!initialized) {
            initialize();
        }
        // START_STICKY asks the system to recreate the service after killing it, in which case the
        // intent may be null.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding also turns scanning off.
        releaseResources();
        setScanEnabled(false);
        return super.onUnbind(intent);
    }

    public void refreshLocation() {
        if (currentLocation != null) {
            // forceUpdate makes processLocation handle the same last location again.
            forceUpdate = true;
            processLocation(currentLocation);
        } else {

            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without any fix, all cached place data is cleared and the UI gets the
                        // string "null".
                        lastLocation = null;
                        lastAddress = null;
                        currentLocName = null;
                        geofenceLocation = null;
                        currentAddress = null;

                        broadcastAction("UPDATE_CURLOC", null, null, "null");

                        // Each pending "forTag" action gets the no-location text with zero
                        // coordinates and accuracy. A failure affects only that entry.
                        for (int i = 0; i < pendingActions.size(); i++) {
                            JSONObject data = pendingActions.get(i);
                            try {
                                if (data.getString("action").equals("forTag")) {

                                    //No location is known for the tag
                                    final TagDevice tag = (TagDevice) data.get("tagObject");
                                    tag.lastAddress = getResources().getString(R.string.nolocation);

                                    tag.lastLatitude = 0;
                                    tag.lastLongitude = 0;
                                    tag.lastAccuracy = 0;

                                    broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());

                                    sendTagDetails(tag);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }


                        // The list is replaced rather than cleared once every pending action has
                        // been answered.
                        pendingActions = new ArrayList<>();
                        updateTagStates();


                        AppUtils.account.save(getApplicationContext());

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            backgroundThread.start();

        }

    }


}
