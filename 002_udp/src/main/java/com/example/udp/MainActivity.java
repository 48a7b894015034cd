package com.example.udp;

import android.app.Activity;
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
	TextView txt1;
	TextView content; //사용자 로그
	LinearLayout signlayout;
	Button bt1;
	Button bt2;
	Button bt3;
	Button bt4;
	Button send;
	EditText et1;
	
	private static final String host=System.getProperty("udp.host", "192.168.101.10");
	private int port=7777;
	
	String str="";
	byte[] send_data=new byte[7];
	
	//sensor
	 SensorManager sm=null;
	 Sensor accSensor=null;
	 Sensor oriSensor=null;
	 boolean connect_state=false;
	 
	/* Direction and Speed variable*/
	 int speed=6500;
	 int direction=50;
	 
	 public SeekBar seekbar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    signlayout= (LinearLayout) findViewById(R.id.signlayout);
	    txt1=(TextView)findViewById(R.id.textView1);
	    content=(TextView)findViewById(R.id.content);
	    et1=(EditText)findViewById(R.id.editText1);
	    bt1=(Button)findViewById(R.id.button1);
	    bt2=(Button)findViewById(R.id.button2);
	    send=(Button)findViewById(R.id.button3);
	    
	    sm=(SensorManager)getSystemService(SENSOR_SERVICE);
	    accSensor=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		oriSensor=sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);	    


		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		// 6500 is the neutral point that ProgressThread returns to.
		seekbar.setProgress(6500);
		
		//네트워크 쓰레드
	    if (android.os.Build.VERSION.SDK_INT > 9) {
	        // permitAll allows network I/O on the UI thread; every Send runs on its own thread.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	      }
	    
	    bt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect_state=true;
				txt1.setText("High");
				str="H"; /* 억지로 넣어둠 */
				new Send().start();
				signlayout.setBackgroundResource(R.color.yellow);
			}//end of onClick	
		});//end of bt1
	    
	    bt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				connect_state=false;
				txt1.setText("Low");
				str="L"; /* 억지로 넣어둠 */
				new Send().start();
				signlayout.setBackgroundResource(R.color.white);
			}
		});//end of bt2
	    
	    send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				str= et1.getText().toString();
				txt1.setText(str);
				new Send().start();
			}
		});//end of bt3    
	    
	    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	
			public void onStopTrackingTouch(SeekBar seekBar) {
				new ProgressThread().start();
			}//손을 때면 자동복귀 쓰레드 시작
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
		
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				speed=progress;
				
				// Speed is kept within 3800..9200, and the clamped value is written back to the
				// bar.
				if(speed < 3800)
				speed=3800;

				if(speed > 9200)
				speed=9200;
				
				seekbar.setProgress(speed);
				Log.d("Seekbar",String.valueOf(speed));
			}//프로그래스 변경 할때마다 프로그래스 값 넣어줌.
		});
	}//end of onCreate 
	
	  @Override
	    public void onSensorChanged(SensorEvent event) {
	    	 // Only accelerometer events are acted on. Orientation events fall through.
	    	 switch(event.sensor.getType()) {
		   	     case Sensor.TYPE_ACCELEROMETER:

		   	     // Scales the x-axis acceleration by 5, rounds it to a whole number and centres it
		   	     // on 50. For example, 3.2 gives "16" and so 66, while -9.0 gives 5, which the
		   	     // checks below raise to 10.
		   	     direction = Integer.valueOf(String.format("%1.0f",event.values[0]*5))+50;
		   	     
				if(direction >90)
				direction=90;
				
				if(direction<10)
				direction=10;
				   	    
				// Packets go out only between a bt1 press and a bt2 press.
				if(connect_state== true)
		   	    {
					// Direction is always 10..90 and speed 3800..9200, so the packet is 7
					// characters, for example "D666500".
					str ="D"+direction+speed;
			   	    content.setText("direction : "+direction+ "\nspeed : "+speed+"\npacket : "+str);
					Log.d("UDP",("direction : "+direction+"speed : "+speed+"packet : "+str));
					new Send().start();
		   	    }//if문은 데이터의 변화 있을때마다 패킷을 보내주기위해서 쓴다.
	    	 }//switch
	    }//end of onSensorChanged

	  	@Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	    
	    @Override
	    public void onResume(){
	    	super.onResume();
	    	
	    	sm.registerListener(this,accSensor,SensorManager.SENSOR_DELAY_NORMAL);
	        sm.registerListener(this,oriSensor,SensorManager.SENSOR_DELAY_NORMAL);
	    }
	    
	    @Override
	    public void onPause(){
	    	super.onPause();
	    	
	    	// One call removes this listener from both sensors.
	    	sm.unregisterListener(this);
	    	sm.unregisterListener(this);
	    }//end of onResume & Pause
	
	class ProgressThread extends Thread {

        @Override
        public void run() {
            // Steps back toward 6500, by 1 from above and by 5 from below. A rise can overshoot,
            // but the down step then finishes the job: 6498 goes to 6503, then 6502, 6501 and
            // 6500.
            // onProgressChanged runs under the bar's lock too, so no other thread writes speed
            // mid-loop.
            synchronized (seekbar) {
                while(speed != 6500)
                {
                	if(speed >6500)
                	{
                		speed--;
                		seekbar.setProgress(speed);
                	}//if문은 프로그래스값이 중립지점보다 크면 1씩쪼개서 빼주기
                	else if(speed<6500)
                	{
                		speed+=5;
                		seekbar.setProgress(speed);
                	}//if문은 프로그래스값이 중립지점보다 작으면 5씩쪼개서 더해주기
            	
    				if(speed < 3800)
    				speed=3800;

    				if(speed > 9200)
    				speed=9200;
    					Log.d("Seekbar",String.valueOf(speed));
                }//end of while
            }

            // 쓰레드 종료.
        }//end of run

    }//end of ProgressThread Class
	
	public class Send extends Thread
	{
		// Reads str when this Send is made, so a later assignment can't change what it sends.
		byte[] buf = str.getBytes();
		public void run()
		{ 
			// The try closes the socket even when the send fails.
			try (DatagramSocket socket = new DatagramSocket()) {
					InetAddress serverAddr = InetAddress.getByName(host);
	
					DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, port);
					socket.send(packet);
	
				   } catch (Exception e) {
					   // A failed send is only logged. Nothing is retried.
					   Log.e("UDP", "S: Error", e);
				   }
		}//send_run
	}//send_class
}//end of MainClass
