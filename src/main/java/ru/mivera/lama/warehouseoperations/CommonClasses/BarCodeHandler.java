/*
 * Receives scans broadcast by the device's built-in barcode scanner and passes each decoded string
 * to the screen currently registered as caller; it also offers static helpers that split a weight
 * barcode into an item code and a weight. One shared instance comes from getInstance. A screen
 * calls resume with itself to open the scanner, load the scan sounds and register the receiver,
 * and calls pause to undo this. Between those two calls, each broadcast plays a sound, vibrates,
 * turns the byte payload into a string and goes through processBarcode to the caller's own
 * processBarcode.
 */
package ru.mivera.lama.warehouseoperations.CommonClasses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import ru.mivera.lama.warehouseoperations.AccRCGroupPalletActivity;
import ru.mivera.lama.warehouseoperations.AccRCPalletActivity;
import ru.mivera.lama.warehouseoperations.AcceptanceRawActivity;
import ru.mivera.lama.warehouseoperations.MainActivity;
import ru.mivera.lama.warehouseoperations.PagesAdapters.AccRawAccPalletItemFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipPKAddFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipRCItemsFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.TransRawAddFragment;
import ru.mivera.lama.warehouseoperations.R;
import ru.mivera.lama.warehouseoperations.TaskListActivity;

public class BarCodeHandler {

    private static final String SCAN_ACTION = "urovo.rcv.message";
    private  Context applCtx;
    private  ScanManager mScanManager;
    private  SoundPool soundpool = null;
    private  int sound_id_scan;
    private  int sound_id_success;
    private  Vibrator mVibrator;
    private String barcodeStr;
    private Sound sound;
    /**
     * Screen that receives decoded barcodes; processBarcode checks its runtime type.
     */
    private Object caller;
    private static BarCodeHandler instance;
    private boolean laserActive=false;


    /**
     * Synchronized lazy singleton: the first call builds the handler and runs init, which needs a
     * non-null applCtx for getSystemService. Later calls with a non-null context replace both the
     * context and the caller. A null context leaves both unchanged and returns the existing
     * instance.
     */
    public static synchronized BarCodeHandler getInstance(Object applSender, Context applCtx) {
        if (BarCodeHandler.instance == null) {
            BarCodeHandler.instance=new BarCodeHandler(applCtx);
            instance.init();
        }
        if (applCtx!=null)
            instance.setApplCtx(applSender,applCtx);
        return instance;
    }

    public BarCodeHandler(Context applCtx) {
        this.applCtx=applCtx;
    }

    public void setApplCtx(Object applSender,Context applCtx) {
        this.applCtx=applCtx;
        this.caller=applSender;
    }

    void playMusic(int soundId)
    {
        soundpool.play(soundId, 1, 1, 0, 0, 1);
    }
    public void playMusicOk()
    {
        playMusic(sound_id_success);
    }

    void init()
    {
        mVibrator = (Vibrator) applCtx.getSystemService(Context.VIBRATOR_SERVICE);
        sound = new Sound(applCtx);//в отдельный модуль вынесли


    }

    /**
     * Keeps the current context and only switches the caller. initScan runs before the receiver is
     * registered so the SoundPool exists before the first broadcast. pause clears applCtx, so
     * after a pause a non-null context must be supplied through getInstance before resume is
     * called again.
     */
    public  void resume(Object applSender) {
        setApplCtx(applSender, applCtx);
        initScan();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        applCtx.registerReceiver(mScanReceiver, filter);
    }

    public  void pause() {
        applCtx.unregisterReceiver(mScanReceiver);
        // Either may be null when initScan found no scanner library.
        if (mScanManager != null)
            mScanManager.closeScanner();
        if (soundpool != null)
            soundpool.release();
        applCtx=null;
    }

    /**
     * Runs on each scan broadcast. The sound and the vibration happen before the payload is
     * checked, so they also happen when the payload is missing.
     */
    private  BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            playMusic(sound_id_scan);
            mVibrator.vibrate(100);
            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + barcodeType);
            if (barcode == null) {
                laserActive=false;
                return;
            }
            // The reported length is trusted only when it fits the array; for example, a length of
            // 20 with a 13-byte array decodes all 13 bytes.
            if (barocodelen < 0 || barocodelen > barcode.length) {
                barocodelen = barcode.length;
            }
            // The bytes are decoded with the platform default charset.
            barcodeStr = new String(barcode, 0, barocodelen);

            processBarcode(barcodeStr);
            laserActive=false;
        }

    };

    /**
     * Catching Error rather than Exception also covers linkage errors raised when the scanner
     * class cannot be loaded. In that case the user gets a toast instead of a crash. The pool
     * allows one stream at a time, so a new sound cuts off the previous one.
     */
    private  void initScan() {
        try {
            mScanManager = new ScanManager();
            mScanManager.openScanner();
            mScanManager.switchOutputMode(0);
            soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
            sound_id_scan = soundpool.load("/etc/Scan_new.ogg", 1);
            sound_id_success = soundpool.load("/etc/tone.ogg", 1);
        } catch (Error err){
            Toast.makeText(applCtx,R.string.err_laser_scanner_not_found, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The checks are independent ifs, not a chain. A caller that is null or matches none of the
     * listed types gets no barcode, and the scan is dropped silently.
     */
    public void processBarcode(String curBarcode)
    {

        //разбираем куда пришел ШК и отправляет его соответствующему обработчику
        if (caller instanceof AccRawAccPalletItemFragment) {
            AccRawAccPalletItemFragment curForm =(AccRawAccPalletItemFragment) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof AcceptanceRawActivity) {
            AcceptanceRawActivity curForm=(AcceptanceRawActivity) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof ShipPKAddFragment) {
            ShipPKAddFragment curForm=(ShipPKAddFragment) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof AccRCGroupPalletActivity) {
            AccRCGroupPalletActivity curForm=(AccRCGroupPalletActivity) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof AccRCPalletActivity) {
            AccRCPalletActivity curForm=(AccRCPalletActivity) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof ShipRCItemsFragment) {
            ShipRCItemsFragment curForm=(ShipRCItemsFragment) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof TaskListActivity) {
            TaskListActivity curForm=(TaskListActivity) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof MainActivity) {
            MainActivity curForm = (MainActivity) caller;
            curForm.processBarcode(curBarcode);
        }
        if (caller instanceof TransRawAddFragment) {
            TransRawAddFragment curForm = (TransRawAddFragment) caller;
            curForm.processBarcode(curBarcode);
        }

    }

    /**
     * The prefix is tested on the raw string but the length on the trimmed one, so trailing spaces
     * do not count. A null argument throws inside the try and yields false.
     */
    public static boolean isWeightBC(String curBarcode){
        boolean result=false;
        try {
            //весовой ШК: префикс 23 и длина 13 символов
            if (curBarcode.startsWith("23") && (curBarcode.trim()).length()==13) {
                result=true;
            }
        }catch (Exception ex){

        }
        return result;
    }

    /**
     * The length is not checked here. A string shorter than 8 characters makes substring throw,
     * and the method returns null. Example: "2300012305678" gives characters 2 to 7, "000123",
     * which becomes "123".
     */
    public static String getItemIdByWeightBC(String barCode) {
        try {
            String result;
            if (!barCode.startsWith("23")) {
                result=null;
            }else{
                result = CommonFunc.trimStart(barCode.substring(2, 8),'0'); //код товара без ведущих нулей
            }
            return result;
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Characters 8 to 11 hold grams. For "2300012305678" they are "0567", giving 567 / 1000 =
     * 0.567. Non-digits or a short string make parsing throw, and the method returns 0.0, the same
     * value a non-weight barcode gets.
     */
    public static Double getWeightByWeightBC(String barCode) {
        try {
            Double result;
            if (!barCode.startsWith("23")) {
                result=0.0;
            }else{
                result = Double.parseDouble(barCode.substring(8, 12)) / 1000; //вес из граммов
            }
            return result;
        }catch (Exception ex){
            return 0.0;
        }
    }


}
