/*
 * Turns phone tilt and a throttle slider into short text commands sent as UDP datagrams. The
 * buttons set the shared connect_state flag and send "H" or "L", or send the typed text. While the
 * flag is true, each accelerometer reading builds a "D" packet from direction and speed. Every
 * send runs on a new Send thread that copies the current str when it is created. Releasing the
 * slider starts ProgressThread, which walks speed back to 6500.
 */
package com.example.udp;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MainActivity extends Activity implements SensorEventListener{
	
	/**
	 * Read once when the class loads; setting the udp.host system property replaces the built-in
	 * default.
	 */
	private static final String host = System.getProperty("udp.host", "192.168.101.10");//服务器ip
	private int port = 7777;//端口號
	/**
	 * Written by the button handlers and the sensor callback; each Send copies whatever it holds
	 * at that moment.
	 */
	String str="";
	byte[] send_data= new byte[7];
	LinearLayout signlayout;
	TextView txt1,content;
	EditText et1;
	Button bt1,bt2,bt3,bt4,send;
	SensorManager sm = null;//感測器管理
	Sensor accSensor = null,oriSensor = null;//加速計、方向
	public SeekBar seekbar;//控制轉速
	boolean connect_state = false; //連線狀態
	/**
	 * Kept within 3800–9200 by the slider clamps, so it always prints as four digits.
	 */
	int speed = 6500;//油門
	/**
	 * Kept within 10–90, with 50 as the level position, so it always prints as two digits.
	 */
	int direction = 50;//方向
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);//頁面main
		signlayout=(LinearLayout)findViewById(R.id.signlayout);
		txt1 =(TextView)findViewById(R.id.textView1);
		content =(TextView)findViewById(R.id.content);
		et1 =(EditText)findViewById(R.id.editText1);
		bt1 =(Button)findViewById(R.id.button1);//開啟車輛馬達
		bt2 =(Button)findViewById(R.id.button2);//關閉車輛馬達
		send =(Button)findViewById(R.id.button3);//送出
		
		//sensor初始
		sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		accSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		oriSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		//prograssbar
        seekbar=(SeekBar)findViewById(R.id.seekBar1);
        // Called before the change listener is attached, so this first value is neither clamped
        // nor logged.
        seekbar.setProgress(6500);
		//允许在主线程中访问网络
		if (Build.VERSION.SDK_INT>9) {
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);	
		}
		
		
		bt1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Turning the flag on starts the stream of direction packets from onSensorChanged.
				connect_state = true;
				txt1.setText("High");
				str="H";
				new Send().start();
				signlayout.setBackgroundResource(R.color.yellow);
			}
	    });
	    
		bt2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// With the flag off, sensor readings stop producing packets, and only this single
				// "L" is sent.
				connect_state = false;
				txt1.setText("Low");
				str="L";	
				new Send().start();	
				signlayout.setBackgroundResource(R.color.white);	    
			}
	    });
		
		send.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Sends the typed text as-is and leaves connect_state unchanged.
				str=et1.getText().toString();
				txt1.setText(str);
				new Send().start();								
			}
	    });
		
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Out-of-range progress is clamped and written back to the bar; for example, 2000
				// becomes 3800.
				speed = progress;	
    	    	if ( speed < 3800) {speed = 3800;}
    	    	if (speed > 9200) {speed = 9200;}
    	    	seekbar.setProgress( speed );
    	    	Log.d("Seekbar",String.valueOf(speed));	
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When the finger lifts, speed starts drifting back to 6500.
				new ProgressThread().start();
			}            	
        });
	

	}
	
	//传递数据
	public class Send extends Thread{
		// The packet is taken from str when this Send is made, so a later assignment can't change it.
		byte buf[] = str.getBytes(); 
		public void run(){
		    // Each send opens its own socket, and the try closes it even when the send fails.
		    try (DatagramSocket socket = new DatagramSocket()) { 
				InetAddress serverAddr = InetAddress.getByName(host); 
				// The port field is read when the thread runs.
				DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, port); 
				socket.send(packet);
		    } catch (Exception e) {
		    	// A failed send is only logged; nothing is retried and the screen is not told.
		    	Log.e("UDP", "S: Error", e);
		    } 	
		}		
	}

	@Override
	public void onSensorChanged(SensorEvent event){
		// Orientation readings also arrive here, but only accelerometer readings are handled.
		switch (event.sensor.getType()) {
			//加速度的关系
			case Sensor.TYPE_ACCELEROMETER:		
				// Tilt is scaled, rounded and centred; for example, 3.2 gives "16", so direction
				// is 66, and -9.8 gives -49, so direction is 1 and is raised to 10.
				direction = Integer.valueOf(String.format("%1.0f", event.values[0]*5 ))+50;
				if (direction>90){direction=90;}
				if (direction<10){direction=10;}
				
				if ( connect_state ){
					//呼叫執行緒			
					str = "D"+ String.valueOf(direction) + String.valueOf(speed);
				    content.setText( "direction : " + String.valueOf(direction) + "\nspeed : " + String.valueOf(speed)  + "\npacket : " + str);
				    Log.d("UDP","direction : " + String.valueOf(direction) + "speed : " + String.valueOf(speed)  + "packet : " + str);
					new Send().start();
				}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Both sensors report to this activity until onPause.
	    sm.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    sm.registerListener(this, oriSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering with no sensor argument removes this listener from every sensor.
		sm.unregisterListener(this);
		sm.unregisterListener(this);
	}
	
    //自动回復速度
    class ProgressThread extends Thread {    	

    	@Override
    	public void run() {    
    	    // Speed moves down by 1 or up by 5 each pass. Coming from below, it can pass 6500 by
    	    // up to 4 and then step back down, e.g. 6497→6502→6501→6500.
    	    // onProgressChanged runs under the bar's lock too, so no other thread writes speed mid-loop.
    	    synchronized (seekbar) {
        	    while ( speed != 6500) {	 
        	    	if (speed > 6500) {
        	    		speed--;
        	    		seekbar.setProgress( speed );
        	    	}
        	    	else if (speed < 6500) {
        	    		// Rising by 5 but falling by 1 means a return from 3800 takes 540 passes,
        	    		// while a return from 9200 takes 2700.
        	    		speed = speed + 5;
        	    		seekbar.setProgress( speed );
        	    	}
        	    	if ( speed < 3800) {speed = 3800;}
        	    	if (speed > 9200) {speed = 9200;}   	    	
        	    	Log.d("Seekbar",String.valueOf(speed));
        	    }
    	    }
    	}
    }
}
