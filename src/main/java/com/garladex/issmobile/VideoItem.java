/*
 * A grid cell that shows one decoded video stream, with a status line, a loading spinner, zoom and
 * pan, PTZ direction arrows and an "add" mark. A caller pushes raw frames into drawFrame, which
 * copies them into a shared RGB_565 bitmap under the view's lock. It then posts message 3 to
 * UiHandler, which puts the bitmap on the ImageView and writes the byte rate and frame rate after
 * the label. Status codes sent with frames, or through sendStatus, become message 1 (errors listed
 * in isFatalCode) or message 6 (other codes of 10 and up). startCapture runs saveCapture on a
 * worker thread, which writes the same bitmap out as JPEG files and reports through message 5.
 * Everything that touches child views runs on the thread whose looper the handler was built on.
 */
package com.garladex.issmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoItem extends RelativeLayout {

    /**
     * Kept for the DisplayUtil.isAddAllowed check in setAddMark.
     */
    private Context context;
    private final int mStateDefault = 1;
    private final int mCommandThreshold = 10;
    /**
     * The eight PTZ arrows; layoutPtz leaves at most one of them visible at a time.
     */
    private ImageView ptzLeft;
    private ImageView ptzRight;
    private ImageView ptzTop;
    private ImageView ptzBottom;

    private ImageView ptzLeftTop;
    private ImageView ptzRightTop;
    private ImageView ptzLeftBottom;
    private ImageView ptzRightBottom;

    /**
     * The frame view. Zoom and pan act on its view scale and translation, not on an image matrix.
     */
    private ImageView surfaceView;
    private ProgressBar progressBar;
    private ImageButton button;
    private RelativeLayout viewItemLayout;
    private ImageView addImage;
    private TextView infoText;
    /**
     * Prefix for the status line. setText stores it, and the handler takes the current text when
     * it is still null.
     */
    String label = null;
    int counter = 0;
    int flag = 0;
    long timestamp = 0;

    /**
     * The frame buffer, guarded by this view's monitor. drawFrame fills it, saveCapture encodes
     * it, message 3 shows it and message 4 drops it.
     */
    private Bitmap bitmap;
    /**
     * Size of the current bitmap. The -1 start values mean the first frame always allocates.
     */
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs the view. All UI messages below are handled there.
     */
    private UiHandler uiHandler = new UiHandler();
    /**
     * True only while drawFrame is replacing or filling the bitmap. Message 3 skips setImageBitmap
     * while it is set, and saveCapture polls it.
     */
    private volatile boolean decoding = false;
    /**
     * Maps status codes to display text. getResources is usable in this initializer because the
     * superclass constructor has already run.
     */
    private ErrorMessageResolver errorMessages = new ErrorMessageResolver(
            getResources());

    private boolean selected = false;
    /**
     * Start and end points of a drag. layoutPtz offsets the arrows by a quarter of their
     * difference.
     */
    private int startX = 0;
    private int endX = 0;
    private int startY = 0;
    private int endY = 0;
    /**
     * Direction codes accepted by layoutPtz. Any value not listed, DIR_NONE included, hides all
     * arrows.
     */
    static private int DIR_NONE = 0;
    static private int DIR_LEFT = 1;
    static private int DIR_RIGHT = 2;
    static private int DIR_TOP = 3;
    static private int DIR_BOTTOM = 4;
    static private int DIR_LEFT_TOP = 5;
    static private int DIR_LEFT_BOTTOM = 6;
    static private int DIR_RIGHT_TOP = 7;
    static private int DIR_RIGHT_BOTTOM = 8;

    private boolean recording = false;
    private boolean recordStatus = false;
    /**
     * These mirror the record and talkback icons set by setRecordStatus and setTalkbackStatus.
     */
    private boolean talkbackStatus = false;
    private boolean available = true;
    private boolean loading = false;

    /**
     * Every constructor funnels into init, so the child views exist before any other method runs.
     */
    public VideoItem(Context context) {
        super(context);
        init(context);
    }

    public VideoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Returns 1 for the listed codes and 0 for all others. Callers check this before the ">= 10"
     * test, so 10 counts as fatal and goes to message 1. Code 11, for example, goes to message 6.
     */
    int isFatalCode(int code) {
        if ( code == 10 ||
                code == 242 ||
                code == 244 ||
                code == 245 ||
                code == 246 ||
                code == 248 ||
                code == 250 ||
                code == 251 ||
                code == 253 ||
                code == 254 ||
                code == 237 ||
                code == 239 ||
                code == 236){
            return 1;
        }
        return 0;
    }

    /**
     * Writes the current frame as a JPEG into the snapshot directory and returns 0, or -1 when
     * there is no frame yet, no directory, or the file cannot be created or opened. It holds this
     * view's lock, as drawFrame does, so no frame is copied into the bitmap while it is encoded.
     */
    public synchronized int saveCapture(String channel){
        // No frame has arrived yet, or message 4 has cleared it.
        if(bitmap == null) {
            return -1;
        }

        // The file name is joined to this directory by plain concatenation, so the directory
        // string must end with a separator.
        MediaStorage ms = new MediaStorage(getContext());
        String path = ms.getSnapImageDir();

        if(path == null){
            return -1;
        }

        // format2445 stamps to the second. Two captures in the same second share a base name,
        // which is why the suffix loop below exists.
        Time curTime = new Time();

        curTime.setToNow();

        // For channel "3" the first try is "3_<stamp>.jpg", then "3_<stamp>(1).jpg",
        // "3_<stamp>(2).jpg" and so on.
        File file = new File(path + channel + '_' + curTime.format2445() + ".jpg");
        // Numbered suffixes start at 1 when the plain name is taken
        for(int i = 1;file.exists();++i){
            file = new File(path + channel + '_' + curTime.format2445() + "(" + i + ").jpg");
        }

        try {
            // The boolean result is ignored. Only an exception counts as failure, and then the
            // partial file is removed.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return -1;
        }

        FileOutputStream fos;
        try {
            // Append mode writes from the start, because the file was just created empty.
            fos = new FileOutputStream(file,true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file.delete();
            return -1;
        }

        // Polls every 10 ms until the decoding flag reads false.
        while(decoding){
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Full-quality JPEG, encoded from the RGB_565 bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Asks the media scanner to index the new file. The scan runs asynchronously after this
        // method has already returned 0.
        MediaScanClient client = new MediaScanClient(file);
        MediaScannerConnection connection = new MediaScannerConnection(getContext(), client);
        client.setConnection(connection);
        connection.connect();
        return 0;
    }


    /**
     * Takes count snapshots spaced over about one second, then posts message 5 with the number
     * that succeeded and the number tried.
     */
    class CaptureTask extends Thread{

        int count;
        int delayMs;
        String channel;

        public CaptureTask(String channel,int _count){
            this.channel = channel;
            this.count = _count;
            // Integer division gives, for example, 250 ms for a count of 4, 1000 ms for 1, and 0
            // for counts above 1000. The count must not be 0, and startCapture returns early in
            // that case.
            this.delayMs = 1000 / _count;
        }

        @Override
        public void run() {
            super.run();
            int success = 0;
            for(int i =0;i < count;++i){
                // Each call waits for this view's lock, so snapshots interleave with incoming
                // frames instead of tearing one.
                if(saveCapture(this.channel) >= 0){
                    success += 1;
                }

                // A single capture (delay of 1000) skips the pause. Otherwise the pause also
                // follows the last capture.
                if(delayMs != 1000){
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Goes to the UI thread, where case 5 turns it into a toast.
            Message msg = uiHandler.obtainMessage();
            msg.what = 5;
            msg.arg1 = success;
            msg.arg2 = count;
            uiHandler.sendMessage(msg);
        }
    };


    /**
     * Multiplies the current scale by the factors and clamps each axis to 1..10. It then clamps
     * translation so the scaled image, grown about the view's default centre pivot, keeps covering
     * the cell. With width 400 and scale 2, translation X is held within ±(2-1)*400/2 = ±200 px;
     * at scale 1 it is forced to 0.
     */
    public void zoom(float x,float y){
        float scaleX = surfaceView.getScaleX() * x;
        float scaleY = surfaceView.getScaleY() * y;
        if(scaleX < 1f){
            scaleX = 1f;
        }
        if(scaleY < 1f){
            scaleY = 1f;
        }
        if(scaleX > 10f){
            scaleX = 10f;
        }
        if(scaleY > 10f){
            scaleY = 10f;
        }
        surfaceView.setScaleX(scaleX);
        surfaceView.setScaleY(scaleY);
        float translationX = surfaceView.getTranslationX();
        float translationY = surfaceView.getTranslationY();

        // These bounds read the scale back after it was set, so they use the clamped value.
        if(translationX >= (surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2){
            translationX = (surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2;
        }
        if(translationX <= -(surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2){
            translationX = -(surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2;
        }
        if(translationY >= (surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2){
            translationY = (surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2;
        }
        if(translationY <= -(surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2){
            translationY = -(surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2;
        }
        surfaceView.setTranslationX(translationX);
        surfaceView.setTranslationY(translationY);
    }

    /**
     * Does nothing until a bitmap exists. Message 3 both refreshes the rate text and puts the
     * bitmap on screen.
     */
    void sendStats(int speed, int frameRate) {
        if (bitmap == null) {
            return ;
        }
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = speed;
        msg.arg2 = frameRate;
        uiHandler.sendMessage(msg);
    }

    /**
     * Fatal codes post message 1. Code 100 and codes below 10 are ignored, and every other code
     * posts message 6. drawFrame has no exception for 100 and would post it as message 6.
     */
    public void sendStatus(int status,int arg1,int arg2) {
        if(isFatalCode(status) == 1){
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = status;
            uiHandler.sendMessage(msg);
        }else if(status == 100){
            return;
        }else if(status < 10){
            return;
        }else{
            Message msg = new Message();
            msg.what = 6;
            msg.arg1 = status;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Inflates the cell layout into this view and caches its children. FIT_XY stretches each frame
     * to fill the cell until setFillItem changes it.
     */
    public void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.videoitem2, this);

        viewItemLayout = (RelativeLayout) findViewById(R.id.viewitem_layout);
        progressBar = (ProgressBar) findViewById(R.id.videoitem_progressbar);
        button = (ImageButton) findViewById(R.id.videoitem_button);
        infoText = (TextView) findViewById(R.id.videoitem_information_text);

        ptzLeft = (ImageView) findViewById(R.id.videoitem_ptz_left);
        ptzRight = (ImageView) findViewById(R.id.videoitem_ptz_right);
        ptzTop = (ImageView) findViewById(R.id.videoitem_ptz_top);
        ptzBottom = (ImageView) findViewById(R.id.videoitem_ptz_bottom);
        ptzLeftTop = (ImageView) findViewById(R.id.videoitem_ptz_left_top);
        ptzRightTop = (ImageView) findViewById(R.id.videoitem_ptz_right_top);
        ptzRightBottom = (ImageView) findViewById(R.id.videoitem_ptz_right_bottom);
        ptzLeftBottom = (ImageView) findViewById(R.id.videoitem_ptz_left_bottom);
        addImage = (ImageView)findViewById(R.id.videoitem_add);
        surfaceView = (ImageView) findViewById(R.id.surfaceview);
        surfaceView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Returns at once, because the snapshots run on a new thread. A count of 0 does nothing.
     */
    public void startCapture(String channel,int _times){
        if(_times == 0){
            return;
        }
        CaptureTask task = new CaptureTask(channel,_times);
        task.start();
    }

    /**
     * data holds raw RGB_565 pixels and must be non-null with at least width*height*2 bytes;
     * 640x480 needs 614400. A status of 10 or more is only reported and the frame is not drawn.
     */
    public synchronized void drawFrame(byte[] data, int width, int height, int speed,
                          int frameRate,int status) {

        if(isFatalCode(status) == 1){
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = status;
            uiHandler.sendMessage(msg);
            return;
        }else if(status >= 10){
            Message msg = new Message();
            msg.what = 6;
            msg.arg1 = status;
            uiHandler.sendMessage(msg);
            return;
        }

        // Empty frames are skipped without touching the bitmap or the stats.
        if (width == 0 || height == 0 || data.length == 0) {
            return;
        }

        // Raised before the bitmap field changes, so message 3 running meanwhile leaves the view's
        // image alone.
        decoding = true;

        if (bitmapHeight != height || bitmapWidth != width || bitmap == null) {
            // The old bitmap is dropped before the new allocation so its pixel memory can be
            // freed before a second full-size buffer is requested. The view may still show it, so
            // message 7 recycles it on the UI thread once the view has let it go.
            if (bitmap != null && !bitmap.isRecycled()) {
                uiHandler.obtainMessage(7, bitmap).sendToTarget();
                bitmap = null;
                // Only a hint to the collector before the next full-size allocation.
                System.gc();
            }

            // If allocation fails, the frame is dropped and bitmap stays null. The next frame then
            // retries the allocation, because a null bitmap forces this branch.
            try {
                bitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                System.gc();
                decoding = false;
                return;
            }
            // Recorded only after a successful allocation. A null bitmap still forces reallocation
            // even when these match.
            bitmapHeight = height;
            bitmapWidth = width;
        }
        if (bitmap != null) {
            try {
                // finally clears the flag even if the copy throws. The exception still propagates,
                // and sendStats is then skipped.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            } finally {
                decoding = false;
            }
            sendStats(speed, frameRate);
        }
    }

    public boolean isLoading() {

        return loading;
    }

    /**
     * The reset runs on the UI thread through message 4 and drops the bitmap without recycling it.
     */
    public void clearImage(){
        Message msg = new Message();
        msg.what = 4;
        uiHandler.sendMessage(msg);
    }

    /**
     * Adds the deltas, then clamps to the same ±(scale-1)*size/2 bounds as zoom, so panning has no
     * effect at scale 1. At scale 3 and height 300, Y stays within ±300.
     */
    public void pan(float x,float y){
        float transX = surfaceView.getTranslationX();
        float transY = surfaceView.getTranslationY();
        transX += x;
        transY += y;
        if(transX >= (surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2){
            transX = (surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2;
        }
        if(transX <= -(surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2){
            transX = -(surfaceView.getScaleX() - 1) * surfaceView.getWidth()/2;
        }
        if(transY >= (surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2){
            transY = (surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2;
        }
        if(transY <= -(surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2){
            transY = -(surfaceView.getScaleY() - 1) * surfaceView.getHeight()/2;
        }
        surfaceView.setTranslationX(transX);
        surfaceView.setTranslationY(transY);
    }

    /**
     * n is the side of the smallest square grid that holds the channels. Scale drops by 0.1 per
     * extra row: 1 channel gives 0.7, 4 gives 0.6, 9 gives 0.5, 16 gives 0.4.
     */
    public void scaleAddIcon(int currentChannel) {
        int n = (int)Math.ceil(Math.sqrt(currentChannel));

        float scale = 0.7f - (n-1f) * 0.1f;
        addImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addImage.setScaleX(scale);
        addImage.setScaleY(scale);
    }

    /**
     * Shows only the arrow for direction and hides the rest. Type 7 picks bg_ptz_arrow2, type 5
     * picks bg_ptz_arrow1, and any other value picks bg_ptz_arrow0.
     */
    public void layoutPtz(int direction, int type){
        // Integer drag offsets. offsetX*1/4 truncates toward zero, so an offset of 10 moves an
        // arrow by 2 and 202 moves it by 50.
        int offsetX = endX - startX;
        int offsetY = endY - startY;

        float left = surfaceView.getX();
        float top = surfaceView.getY();
        float centerX = left + surfaceView.getWidth() / 2 ;
        float centerY = top + surfaceView.getHeight() / 2;

        // Straight arrows move along their own axis only and keep the other coordinate from the
        // layout. The arrow is centred on the frame centre plus or minus a quarter of the drag.
        if(direction == DIR_TOP){
            ptzTop.setY(centerY - offsetY * 1/4 - ptzTop.getHeight() / 2 );
            if(type == 7){
                ptzTop.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzTop.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzTop.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzTop.setVisibility(View.VISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_LEFT){
            ptzLeft.setX(centerX - offsetX*1/4 - ptzLeft.getWidth()/2);
            if(type == 7){
                ptzLeft.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzLeft.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzLeft.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzLeft.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_RIGHT){
            ptzRight.setX(centerX + offsetX*1/4 - ptzRight.getWidth()/2);
            if(type == 7){
                ptzRight.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzRight.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzRight.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzRight.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_BOTTOM){
            ptzBottom.setY(centerY + offsetY*1/4 - ptzBottom.getHeight()/2);
            if(type == 7){
                ptzBottom.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzBottom.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzBottom.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzBottom.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_LEFT_TOP){
            ptzLeftTop.setX(centerX - offsetX*1/4 - ptzLeft.getWidth()/2);
            ptzLeftTop.setY(centerY - offsetY * 1/4 - ptzTop.getHeight() / 2);
            if(type == 7){
                ptzLeftTop.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzLeftTop.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzLeftTop.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzLeftTop.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_LEFT_BOTTOM){
            ptzLeftBottom.setX(centerX - offsetX*1/4 - ptzLeft.getWidth()/2);
            ptzLeftBottom.setY(centerY + offsetY*1/4 - ptzBottom.getHeight()/2);
            if(type == 7){
                ptzLeftBottom.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzLeftBottom.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzLeftBottom.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzLeftBottom.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_RIGHT_TOP){
            ptzRightTop.setX(centerX + offsetX*1/4 - ptzRight.getWidth()/2);
            ptzRightTop.setY(centerY - offsetY * 1/4 - ptzTop.getHeight() / 2);
            if(type == 7){
                ptzRightTop.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzRightTop.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzRightTop.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzRightTop.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }else if(direction == DIR_RIGHT_BOTTOM){
            ptzRightBottom.setX(centerX + offsetX*1/4 - ptzRight.getWidth()/2);
            ptzRightBottom.setY(centerY + offsetY*1/4 - ptzBottom.getHeight()/2);
            if(type == 7){
                ptzRightBottom.setBackgroundResource(R.drawable.bg_ptz_arrow2);
            }else if(type == 5){
                ptzRightBottom.setBackgroundResource(R.drawable.bg_ptz_arrow1);
            }else{
                ptzRightBottom.setBackgroundResource(R.drawable.bg_ptz_arrow0);
            }
            ptzRightBottom.setVisibility(View.VISIBLE);
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
        }else{
            ptzTop.setVisibility(View.INVISIBLE);
            ptzLeft.setVisibility(View.INVISIBLE);
            ptzRight.setVisibility(View.INVISIBLE);
            ptzBottom.setVisibility(View.INVISIBLE);
            ptzLeftTop.setVisibility(View.INVISIBLE);
            ptzLeftBottom.setVisibility(View.INVISIBLE);
            ptzRightTop.setVisibility(View.INVISIBLE);
            ptzRightBottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * return whether it showing image or not.
     **/
    public boolean hasFrame() {
        return bitmap != null;
    }

    public boolean isAddVisible() {
        return (addImage.getVisibility() == View.VISIBLE);
    }

    public void hideIcons() {
        // GONE rather than INVISIBLE, so the icons also give up their layout space.
        findViewById(R.id.talkbacking_img).setVisibility(View.GONE);
        findViewById(R.id.recording_img).setVisibility(View.GONE);
    }

    public boolean hasImage() {
        // Same test as hasFrame.
        return bitmap != null;
    }

    public void hideButton() {
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Height the frame would have if scaled to this view's width with its aspect ratio kept. A
     * 640x480 frame in a 720-wide view gives 720*480/640 = 540. It reads the bitmap directly, so
     * call it only while hasFrame is true.
     */
    public int getBmpHeight() {

        int bmpHeight = 0;
        if ((bitmap.getHeight() != 0) && (bitmap.getWidth() != 0)) {
            bmpHeight = ((this.getWidth() * bitmap.getHeight()) / bitmap
                    .getWidth());
        }
        return bmpHeight;
    }

    public int getBmpWidth() {
        // The view's width, the same width getBmpHeight scales to.
        return this.getWidth();
    }

    public ImageButton getButton() {
        return button;
    }

    public ProgressBar getProgress() {
        return progressBar;
    }

    public boolean getRecordStatus() {

        return recordStatus;
    }

    /**
     * Not the scale value: returns 1 when neither axis is zoomed and 0 otherwise.
     */
    public int getScale(){
        int ret = 0;
        if(surfaceView.getScaleX() == 1 && surfaceView.getScaleY() == 1) {
            ret = 1;
        }
        return ret;
    }
    public boolean getSel() {
        return selected;
    }

    public boolean isActive() {
        return available;
    }

    public boolean getTalkbackStatus() {

        return talkbackStatus;

    }

    public String getText() {
        return infoText.getText().toString();
    }

    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        // Keeps loading in step with the spinner. showProgress sets both and also hides the add
        // mark.
        loading = false;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        loading = true;
        setAddMark(false);
    }

    /**
     * Back to an unzoomed, centred frame, the state zoom and pan clamp against.
     */
    public void resetZoom(){
        surfaceView.setScaleX(1f);
        surfaceView.setScaleY(1f);
        surfaceView.setTranslationX(0f);
        surfaceView.setTranslationY(0f);
    }

    /**
     * Posts to the icon view so it can be called from any thread. The mark appears only when asked
     * for and DisplayUtil allows it, and the cell lays it out at once in its bounds (the grid lays its
     * cells out only when its own bounds change); otherwise it is removed from layout.
     */
    public void setAddMark(boolean visible) {

        if(visible && DisplayUtil.isAddAllowed(context)) {
            addImage.post(new Runnable() {
                @Override
                public void run() {
                    addImage.setVisibility(View.VISIBLE);
                    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                    layout(getLeft(), getTop(), getRight(), getBottom());
                }
            });
        } else {
            addImage.post(new Runnable() {
                @Override
                public void run() {
                    addImage.setVisibility(View.GONE);
                }
            });
        }
    }


    public void setFill(boolean is_fill) {
        // Resets zoom, then posts message 3 with -1 stats so the handler redraws the current frame
        // without changing the rate text.
        resetZoom();
        if (is_fill) {
            surfaceView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            surfaceView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = -1;
        msg.arg2 = -1;
        uiHandler.sendMessage(msg);
    }

    public void setFillItem(boolean is_fill) {
        resetZoom();
        if (is_fill) {
            surfaceView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else {
            // FIT_CENTER keeps the frame's aspect ratio inside the cell, while FIT_XY stretches it
            // to fill.
            surfaceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = -1;
        msg.arg2 = -1;
        uiHandler.sendMessage(msg);
    }

    public void setOnLoading(boolean onLoading) {
        // Changes only the flag. The spinner's visibility is left as it is.
        loading = onLoading;

    }

    public void setRecordStatus(boolean record) {

        if (record) {
            // Touches a child view, so it must run on the UI thread. Message 4 calls it from
            // there.
            findViewById(R.id.recording_img)
                    .setBackgroundResource(R.drawable.bg_channel_status_record_open);
        } else {
            findViewById(R.id.recording_img)
                    .setBackgroundResource(R.drawable.bg_channel_status_record_shut);
        }
        recordStatus = record;
    }

    public void setReplace(boolean replace) {
        if(replace){
            // Shares the cell background with setSel, so whichever of the two runs last decides
            // the look.
            viewItemLayout.setBackgroundResource(R.drawable.videoitem_bg_shape_replace);
        }else{
            viewItemLayout.setBackgroundResource(R.drawable.videoitem_bg_shape);
        }
    }

    public void setSel(boolean value) {
        selected = value;
        if (selected) {
            viewItemLayout
                    .setBackgroundResource(R.drawable.videoitem_bg_shape_sel);
        } else {
            viewItemLayout.setBackgroundResource(R.drawable.videoitem_bg_shape);
        }

    }

    public void setTalkbackStatus(boolean talkback) {
        if (talkback) {
            findViewById(R.id.talkbacking_img)
                    .setBackgroundResource(R.drawable.bg_channel_status_microphone_open);
        } else {
            findViewById(R.id.talkbacking_img)
                    .setBackgroundResource(R.drawable.bg_channel_status_microphone_shut);
        }
        talkbackStatus = talkback;
    }

    public void setText(String text) {
        infoText.setText(text);
        // From now on, rates and error messages are written after this text.
        label = text;
    }

    /**
     * Runs on the looper thread. what codes: 1 is a fatal status, 3 a frame or stats refresh, 4 a
     * clear, 5 a capture result, 6 another status, and 7 recycles a replaced bitmap.
     */
    class UiHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    // Stops the spinner and shows the mapped error after the label. A code with no
                    // message leaves the text unchanged.
                    button.setVisibility(View.INVISIBLE);
                    hideProgress();
                    String value = errorMessages.getErrorMessage(msg.arg1);
                    if(value != null){
                        infoText.setText(label + ": " + value);
                    }
                    break;
                }
                case 3: {
                    // The first frame after loading hides the button and the spinner.
                    if (button.getVisibility() == View.VISIBLE || progressBar.getVisibility() == View.VISIBLE ) {
                        button.setVisibility(View.INVISIBLE);
                        hideProgress();
                    }

                    if (label == null) {
                        label = infoText.getText().toString();
                    }

                    // -1 means refresh only. Otherwise 2048 shows "2KB/s", 1500 shows "1KB/s"
                    // because of integer division, and 900 shows "900B/s".
                    if(msg.arg1 == -1 || msg.arg2 == -1){
                        //do nothing
                    }else if (msg.arg1 / 1024 > 0) {
                        infoText.setText(label + ": " + msg.arg1 / 1024
                                + "KB/s " + msg.arg2 + "fps");
                    } else {
                        infoText.setText(label + ": " + msg.arg1 + "B/s "
                                + msg.arg2 + "fps");
                    }
                    // While a frame is still being copied this is skipped; the message 3 posted
                    // after that copy shows it.
                    if(!decoding) {
                        surfaceView.setImageBitmap(bitmap);
                    }
                    break;
                }
                case 4: {
                    // Takes the view lock so the field cannot vanish in the middle of drawFrame or
                    // saveCapture. The next frame then allocates a fresh bitmap.
                    synchronized (VideoItem.this) {
                        bitmap = null;
                    }
                    if (label == null) {
                        label = infoText.getText().toString();
                    }

                    infoText.setText(label);
                    surfaceView.setImageBitmap(null);
                    hideProgress();
                    setTalkbackStatus(false);
                    setRecordStatus(false);
                    // setFill posts another message 3, which is handled after this one.
                    setFill(false);
                    break;
                }

                // The bitmap that drawFrame replaced: the view stops showing it before it is
                // recycled.
                case 7: {
                    surfaceView.setImageBitmap(null);
                    ((Bitmap) msg.obj).recycle();
                    break;
                }

                case 5:{
                    // Zero successes give the failure toast. Otherwise the text ends with
                    // "(success/count)", such as "(2/3)".
                    int success = msg.arg1;
                    int count = msg.arg2;
                    if(success == 0){
                        Toast.makeText(getContext(), getContext().getString(R.string.CaptureFailure), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getContext(), getContext().getString(R.string.CaptureSuccess) + "(" + success + "/" + count + ")", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                case 6:{
                    // Shows the spinner, which also hides the add mark, and clears the displayed
                    // image. The bitmap field is kept, so hasFrame stays true.
                    showProgress();
                    String message = errorMessages.getErrorMessage(msg.arg1);
                    surfaceView.setImageBitmap(null);
                    if(message != null){
                        infoText.setText(label + ": " + message);
                    }
                    break;
                }


                default:
                    break;
            }

        }

    }

    /**
     * Scans one file and then disconnects. setConnection must run before connect, because
     * onMediaScannerConnected uses the stored connection; saveCapture follows that order.
     */
    class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient{
        MediaScannerConnection connection = null;
        File file = null;

        public MediaScanClient(File file){
            this.file = file;
        }

        public void setConnection(MediaScannerConnection conn){
            this.connection = conn;
        }

        @Override
        public void onMediaScannerConnected() {
            // The MIME type matches the JPEG files saveCapture writes.
            this.connection.scanFile(file.getAbsolutePath(), "image/jpeg");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects only after the scan finishes, so each capture opens and closes its own
            // connection.
            this.connection.disconnect();
        }
    }
}
