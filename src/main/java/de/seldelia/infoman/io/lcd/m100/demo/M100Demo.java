/*
 * Runs a hardware demo on an M100 display over a serial link. main picks a serial setup for the
 * running VM, wires its streams into an M100SerialProtocol and runs the demo on the calling
 * thread. demo draws a counter label and a clock label, then redraws both every 700 ms forever.
 * Key presses delivered to m100keyPressed change the shared counter, and other M100 events redraw
 * a fixed start screen through initScreen.
 */
package de.seldelia.infoman.io.lcd.m100.demo;

import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.M100Event;
import de.seldelia.infoman.io.lcd.m100.M100EventListener;
import de.seldelia.infoman.io.lcd.m100.components.Label;
import de.seldelia.infoman.io.lcd.m100.event.M100KeyPressedEvent;
import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class demos the basic functionality of the M100.
 * 
 * REQUIRE: rxtx module to access the serial interface
 *
 */
public class M100Demo implements Runnable, M100EventListener
{
	private static final Log log = LogFactory.getLog(M100Demo.class);
	
	M100 m100;
	
	/**
	 * Volatile so the redraw loop in demo sees changes made by m100keyPressed; the key handler
	 * keeps it between 0 and 30000.
	 */
	volatile int counter;
		
	/**
	 * 
	 * demo show the basic hardware features
	 * 
	 * @param m100
	 * @throws Exception
	 */
	public void demo(M100 m100) throws Exception
	{		
		m100.addEventListener(this);

		long t0 = System.currentTimeMillis();		

		m100.clearDisplay();
		String ausgabetext = "Drehimp. : 0";
		Label label = new Label();
		label.setText(ausgabetext);
		label.setX(20);
		label.setY(30); 
		label.setWidth(90);
		label.setHeight(20);
		
		Label timeLabel = new Label();
		timeLabel.setText(Long.toString(System.currentTimeMillis()));
		timeLabel.setX(0);
		timeLabel.setY(0);
		timeLabel.setWidth(90);
		timeLabel.setHeight(20);
		
		m100.draw(label);		
		m100.draw(timeLabel);				
		
		int oldwheelValue = 0;
		while(true)
		{		
			if (oldwheelValue != counter)
			{
				oldwheelValue = counter;
			}

			// Example: a counter of 15001 is shown as 0 on the next redraw.
			if (counter > 15000) counter = 0;						
			ausgabetext = new StringBuffer().append("Drehimp. : ").append(counter).toString();
			label.setText(ausgabetext);			
			timeLabel.setText(Long.toString(System.currentTimeMillis()));
			// Draw failures are only printed, so one bad write does not end the loop; the sleep
			// below still throws InterruptedException out to run.
			try
			{
				m100.draw(label);
				m100.draw(timeLabel);				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}		
			Thread.sleep(700);
		}	
	}	
	
	public void m100event(M100Event event)
	{
		initScreen();
	}

	public void m100keyPressed(M100KeyPressedEvent event)
	{		
		if (log.isTraceEnabled()) log.trace(new StringBuffer().append("m100keyPressed() key: ").append(event.getKey()).toString());
		// Key 40 counts up and 38 counts down, each wrapping: 30000 plus one becomes 0, and 0
		// minus one becomes 30000. Other keys are ignored.
		switch (event.getKey())
		{
				case 40:
					counter++;
					if(counter > 30000)
						counter = 0;
					break;

				case 38:					
					counter--;
					if(counter < 0)
						counter = 30000;						
					break;
		}
	}

	public static void main(String[] args) throws Exception
	{
		M100Demo demo = new M100Demo();
		
		M100SerialProtocol m100Serial = new M100SerialProtocol();

		// setup serial connection
		SerialSetup serialSetup = SerialSetupFactory.createSerialSetup();
		serialSetup.init(m100Serial);
		
		// time period for waiting on response in ms
		m100Serial.setResponseTimeout(2000);		
		
		m100Serial.start();

		demo.m100 = m100Serial;
		// run is called directly, so demo occupies the main thread and the close below runs only
		// after demo has thrown and run has printed the exception.
		demo.run();

		serialSetup.close(); // normally not reached, demo() loops forever

	}
	
	public void run()
	{
		try
		{
			demo(m100);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	/**
	 * Redraws a fixed start screen with full backlight; an IOException from any step is printed
	 * and the remaining labels are skipped.
	 */
	protected void initScreen()
	{
		try
		{		
			m100.clearDisplay();	
			
			m100.setBacklight((byte)100);					
			
			String daten = " Datum :";
			m100.drawLabel(5,5,250,10,daten,15,10);
			
			daten = "Engine ID: 521";
			m100.drawLabel(80,25,100,10,daten, 16,10);
			

			daten = "Start Engine";
			m100.drawLabel(0,45,80,10,daten, 17,10);
			daten = "^";
			m100.drawLabel(10,55,10,10,daten, 18,10);
			
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}	
	}			
}
