/*
 * Turns magnetometer readings into a metal-detector display: each sensor event's field strength is
 * shown as a number, mapped to a needle rotation, coloured by threshold and, above the top
 * threshold, sounded as a repeating tick. The activity registers for magnetic-field events in
 * onResume and unregisters in onPause, so onSensorChanged runs only while the activity is in the
 * foreground. The sound toggle is stored in shared preferences and read back in onCreate. The same
 * click also shows the interstitial ad if one has loaded, and that ad reloads itself after it
 * closes.
 */
package com.fenvovio.metaldetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity implements SensorEventListener{

	private ImageView bgPanel;
    private ImageView arrow;
    private ImageButton buttonSound;
    private ImageView imageSoundOff;

    /**
     * Angle in degrees that the needle was last sent to, used as the start angle of the next
     * rotation.
     */
    private float currentDegree = 0f;

    private SensorManager mSensorManager;

    TextView magnetudeLabel;

    /**
     * Millisecond timestamps of the last tick sound and the last label update; zero means none
     * yet, so the first event only records the time.
     */
    long soundTime = 0;
    long displayTime = 0;
    boolean soundEnable = true;
    boolean screenOnAlway = true;
    /**
     * Volume as a percentage, divided by 100 to get the 0 to 1 gain MediaPlayer expects, so 50
     * plays at half volume.
     */
    int volumeSetting = 50;
    InterstitialAd mInterstitialAd;
    long interstitialAdsTimeMillisec = 0L;
    boolean interstitialAdsShowSuccess = false;
    AdView mAdView;

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this and the fullscreen flag
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        bgPanel = findViewById(R.id.bgPanel);

        arrow = findViewById(R.id.arrow);
        buttonSound = findViewById(R.id.button_sound);
        imageSoundOff = findViewById(R.id.imageSoundOff);

        magnetudeLabel = findViewById(R.id.magnetudeLabel);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        
        buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha 0 hides the sound-off overlay and 0.5 shows it dimmed; the same rule is
                // applied at startup below.
                soundEnable = !soundEnable;

                if (soundEnable){
                    imageSoundOff.setAlpha(0f);
                }else {
                    imageSoundOff.setAlpha(0.5f);
                }

                SharedPreferences.Editor editor = getSharedPreferences("soundEnable", MODE_PRIVATE).edit();
                editor.putBoolean("soundEnable", soundEnable);
                // commit writes synchronously, so the new setting is on disk before the ad is
                // shown.
                editor.commit();

                // mInterstitialAd is assigned later in onCreate, but clicks cannot arrive until
                // onCreate has returned, so it is set by then.
                if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                interstitialAdsShowSuccess = true;
                }

            }
        });

        // Defaults to true, so sound is on when no preference has been saved yet.
        soundEnable = getSharedPreferences("soundEnable", MODE_PRIVATE).getBoolean("soundEnable", true);
        if (soundEnable){
            imageSoundOff.setAlpha(0f);
        }else {
            imageSoundOff.setAlpha(0.5f);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.banner);
        mAdView.loadAd(new AdRequest.Builder().build());

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("AdMob Ads", "Banner onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("AdMob Ads", "Banner onAdFailedToLoad" );
            }

            @Override
            public void onAdOpened() {
                Log.d("AdMob Ads", "Banner onAdOpened" );
            }

            @Override
            public void onAdClicked(){
                Log.d("AdMob Ads", "Banner onAdClicked" );
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("AdMob Ads", "Banner onAdLeftApplication" );
            }

            @Override
            public void onAdClosed() {
                Log.d("AdMob Ads", "Banner onAdClosed" );
            }
        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("AdMob Ads", "Interstitial onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("AdMob Ads", "Interstitial onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.d("AdMob Ads", "Interstitial onAdOpened");
            }

            @Override
            public void onAdClicked(){
                Log.d("AdMob Ads", "Interstitial onAdClicked");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("AdMob Ads", "Interstitial onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.d("AdMob Ads", "Interstitial onAdClosed");
                // Loads a fresh ad after one closes so a later sound-button click can show
                // another.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        requestNewInterstitial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME delivers events faster than the 210 ms needle animation, so each event
        // restarts the rotation from the last target.
        mSensorManager.registerListener(this, 
     		   mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 
     		   SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
        float MagMax = 1000F;
        // Field strength is the length of the three-axis vector in microtesla; for example, axes
        // of 30, 40 and 0 give 50.
        double m = Math.sqrt(event.values[0] * event.values[0]
                + event.values[1] * event.values[1] + event.values[2] * event.values[2]);

        // The label is redrawn at most once per 70 ms; the very first event only stamps the time
        // and shows nothing.
        if(displayTime == 0){
            displayTime = System.currentTimeMillis();
        }
        if((System.currentTimeMillis() - displayTime) >= 70){
            displayTime = System.currentTimeMillis();
            magnetudeLabel.setText(Integer.toString((int)m));
        }

        float mag = (float)m;
        // Capping at 1000 bounds the needle angle, since 1000 maps to 1000*160/1000 + 20 = 180
        // degrees.
        if (mag > MagMax){
            mag = MagMax;
        }

        // Map the field strength to the needle angle
        float degree = 0;
        // At 30 or below the needle rests at 0. Between 30 and 50 it follows mag-30, so 40 gives
        // 10. From 50 up it uses mag*160/1000 + 20, so 50 gives 28 and 500 gives 100.
        if (mag>30) {
            degree = mag-30;
            if (mag>=50){
                degree = mag*160/1000 + 20;
            }
        }

        // Below 120 the text is black, between 120 and 150 yellow, and above 150 red with sound. A
        // value of exactly 120 or 150 matches no branch, so the colour stays as it was.
        if (mag<120){
            magnetudeLabel.setTextColor(Color.parseColor("#000000"));
        }else if((mag > 120) && (mag < 150)) {
            magnetudeLabel.setTextColor(Color.parseColor("#ffff00"));
        }else if(mag > 150){
            magnetudeLabel.setTextColor(Color.parseColor("#ff0000"));

            //Sound Alarm

            if (soundEnable) {
                // While the field stays above 150, a tick plays at most every 400 ms. The first
                // strong reading only starts the timer.
                if (soundTime == 0) {
                    soundTime = System.currentTimeMillis();
                }
                if ((System.currentTimeMillis() - soundTime) >= 400) {
                    soundTime = System.currentTimeMillis();
                    // Each tick gets its own player, released in its completion callback so
                    // players do not pile up.
                    MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.tick1);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                    // Volume is set after start; with volumeSetting at 50 both channels get 0.5.
                    mp.setVolume(volumeSetting / 100f, volumeSetting / 100f);
                }
            }
        }

        // Pivots at half the view's width and height, so the needle turns about its own centre.
        RotateAnimation ra = new RotateAnimation(
                currentDegree,
                degree,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

		// how long the animation will take place
		ra.setDuration(210);

		// keep the final rotation after the animation ends
		ra.setFillAfter(true);

		// Start the animation
        arrow.startAnimation(ra);
        // Storing the target lets the next animation start from where this one was aimed, not from
        // zero.
        currentDegree = degree;

    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Every drop to low shows a new dialog, and any other value is ignored.
		if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW){
			Log.d("onAccuracyChanged:", "SENSOR_STATUS_ACCURACY_LOW");
			// The OK listener does nothing, so pressing it only closes the dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("WARNING!");
			alertDialog.setMessage("The accuracy of this program is low. Due to interference from the environment. " +
                    "Suggest you check your smartphone is in strong magnetic fields. Or a large metal garage building or not.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} });
			alertDialog.show();
		}else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM){
			Log.d("onAccuracyChanged:", "SENSOR_STATUS_ACCURACY_MEDIUM");
		}else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH){
			Log.d("onAccuracyChanged:", "SENSOR_STATUS_ACCURACY_HIGH");
		}

	}

    /**
     * Builds a new empty request and loads it into the existing interstitial; onCreate calls this
     * after setting the listener.
     */
    private void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

}
