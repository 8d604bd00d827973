/*
 * Runs a vehicle checklist on an M100 display in an endless loop: a start screen with a ticking
 * clock, four questions answered by key press, then a scored summary. Each pass through demo
 * resets the score, and each question screen returns 1 for the best answer, 2 for partial and 5
 * for the worst, so the total ranges from 4 to 20. screen2 creates the four shared labels that
 * screens 3 to 5 only retext and redraw, so the screens must run in that order. While the start
 * screen waits, a ClockTimerTask on the shared Timer draws the date on the Timer's own thread.
 */
package de.seldelia.infoman.io.lcd.m100.demo;

import de.seldelia.infoman.io.lcd.m100.M100;
import de.seldelia.infoman.io.lcd.m100.M100Event;
import de.seldelia.infoman.io.lcd.m100.M100EventListener;
import de.seldelia.infoman.io.lcd.m100.components.Label;
import de.seldelia.infoman.io.lcd.m100.event.M100KeyPressedEvent;
import de.seldelia.infoman.io.lcd.m100.impl.M100SerialProtocol;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Demo takes the form of a questionnaire, where the user can check if he/she
 * can start the vehicle driving
 */

public class M100SCLDemo implements Runnable, M100EventListener
{
	private static final Log log = LogFactory.getLog(M100SCLDemo.class);
	
	private M100 m100;
		
	/**
	 * One Timer serves every pass; each start screen schedules a fresh clock task on it and
	 * cancels it again.
	 */
	private final Timer timer = new Timer();
	
	private Label answer; 
	private Label head; 
	private Label question;
	private Label tag;
	
	public static void alarmBeep(M100 m100) throws InterruptedException, IOException
	{
			// Ten tones stepped from 30 to 75 in fives, 100 ms apart, about one second in all,
			// then the buzzer is set to 1.
			for (int i=0;i<10;i++)
			{
				m100.setBuzzer((byte)(30+(i*5)));
				Thread.sleep(100);
			}
			m100.setBuzzer(1);
	}
	
	/**
	 * 
	 * demo show the questions
	 * 
	 * @param m100
	 */
	public void demo(M100 m100)
	{	

		while (true)
		{
			// Any failure inside a pass, including an unexpected key, is printed and the
			// questionnaire starts over with a zero total.
			try
			{
				int summary;

				summary =0;
				m100.clearDisplay();
				m100.setBacklight((byte)100);	
				
				screen1(m100);
				summary += screen2(m100);
				summary += screen3(m100);
				summary += screen4(m100);
				summary += screen5(m100);		
				summary(summary, m100);
				
				
							
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}		
		}
	}
	
	public void m100event(M100Event event)
	{
		initScreen();
	}

	public void m100keyPressed(M100KeyPressedEvent event)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public static void main(String[] args) throws Exception
	{
		M100SCLDemo demo = new M100SCLDemo();
		
		M100SerialProtocol m100Serial = new M100SerialProtocol();

		// setup serial connection
		SerialSetup serialSetup = SerialSetupFactory.createSerialSetup();
		serialSetup.init(m100Serial);
		
		// time period for waiting on response in ms
		m100Serial.setResponseTimeout(3000);		
		
		m100Serial.start();

		demo.m100 = m100Serial;
		demo.run();

		serialSetup.close(); // not reached due to infinite while(true) in demo()
	}
	
	public void run()
	{
		demo(m100);
	}
	

	protected void initScreen()
	{
		try
		{		
				
			m100.clearDisplay();	
			m100.setBacklight((byte)100);					
			
			m100.draw(new Label(5,5,250,10, " Datum :"));
			m100.draw(new Label(10,55,10,10,"^"));			
			
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}	
	}			
	
	private void screen1(M100 m100) throws IOException
	{
		TimerTask clock = new ClockTimerTask(this);		
		// The clock draws immediately and then every 400 ms until key 112 is pressed; cancel stops
		// later runs of this task.
		timer.schedule(clock, 0, 400);
		this.m100.draw(new Label(0, 45, 80, 10, "Start Engine"));
		this.m100.draw(new Label(10, 55, 10, 10, "^"));		
		m100.waitForKeyPressed(new int[] {112});
		clock.cancel();
	}

	private int screen2(M100 m100) throws IOException
	{		
		m100.clearDisplay();		
		
		head = new Label(12, 5, 250, 10, " Security Checklist Question 1/4");
		question = new Label(20, 20, 180, 10, "          Light Function OK?");
		answer = new Label(0, 45, 250, 10, "Yes           partially              No");
		tag = new Label(7, 55, 240, 10, "^              ^                     ^");
		
		m100.draw(head);
		m100.draw(question);
		m100.draw(answer);
		m100.draw(tag);
		
		int key = m100.waitForKeyPressed(new int[] { 112, 114, 117 } );
		switch(key)		
		{
			case 112: 	return 1;
			case 114: 	return 2;
			case 117: 	return 5;	
			default: throw new IllegalStateException("unkown key");
		}		
	}
	
	private int screen3(M100 m100) throws IOException, InterruptedException
	{					
		head.setText(" Security Checklist Question 2/4");
		question.setText("          Wheels are all OK?");
		answer.setText("Yes           partially              No");
		tag.setText("^              ^                     ^");		
				
		m100.draw(head);
		m100.draw(question);
		m100.draw(answer);
		m100.draw(tag);
		
		int key = m100.waitForKeyPressed(new int[] { 112, 114, 117 } );
		switch(key)		
		{
			case 112: 	return 1;
			case 114: 	return 2;
			case 117: 	return 5;	
			default: throw new IllegalStateException("unkown key");
		}					
	}
	
	private int screen4(M100 m100) throws IOException, InterruptedException
	{
		head.setText(" Security Checklist Question 3/4");
		question.setText("Are there any damages visible?");
		answer.setText("Yes           partially              No");
		tag.setText("^              ^                     ^");	
		
		m100.draw(head);
		m100.draw(question);
		m100.draw(answer);
		m100.draw(tag);
		
		int key = m100.waitForKeyPressed(new int[] { 112, 114, 117 } );
		switch(key)		
		{
			// Scores are reversed here because visible damage is the bad answer: key 112 scores 5
			// and 117 scores 1.
			case 112: 	return 5;
			case 114: 	return 2;
			case 117: 	return 1;	
			default: throw new IllegalStateException("unkown key");
		}
	}
	
	private int screen5(M100 m100) throws IOException, InterruptedException
	{
		head.setText(" Security Checklist Question 4/4");
		question.setText("Did you drink alcohol today?");
		answer.setText("Yes                                  No");
		tag.setText("^                                    ^");	
		
		m100.draw(head);
		m100.draw(question);
		m100.draw(answer);
		m100.draw(tag);
		
		int key = m100.waitForKeyPressed(new int[] { 112, 114, 117 } );
		switch(key)		
		{
			// Yes scores 5 and No scores 1, as in screen4.
			case 112: 	return 5;
			case 117: 	return 1;	
			default: throw new IllegalStateException("unkown key");
		}
	}
	
	
	private void summary(int summary, M100 m100) throws InterruptedException, IOException{
		
		// display of the summary / end of the questions
		
		//calling the screen for the answer summary
		String daten = "";
		// Worked totals: four best answers give 4 and a congratulation; one partial (1+2+1+1=5) or
		// one worst answer (5+1+1+1=8) gives the warning; a worst plus a partial (5+2+1+1=9) or
		// more forbids driving. The warning and the refusal both sound alarmBeep before the
		// summary is drawn.
		if(summary == 4)
		{
			daten = "Congratulations, you / your car are ok!!";			
		}
		if(summary > 4 && summary < 9)
		{
			daten = "Drive carefully, it's not your day!!";
			alarmBeep(m100);					
		}
		if(summary >= 9)
		{
			daten = "You are not allowed to drive today!!!";
			alarmBeep(m100);					
		}
					
		m100.clearDisplay();		
		m100.draw(new Label(18, 5, 250, 10, " Security Checklist Summary"));
		m100.draw(new Label(10, 30, 250, 10, daten));
		m100.draw(new Label(10, 45, 250, 10, "Press F1 to continue!!"));
		// Blocks until key 112 is pressed, after which demo begins the next pass.
		m100.waitForKeyPressed(new int[] {112});		
	}
	
	/**
	 * On each Timer run, draws the current date into its own label at the top left through the
	 * demo's m100; draw errors are logged, so the task keeps firing.
	 */
	static class ClockTimerTask extends TimerTask
	{
		private final Label label;		
		private final M100SCLDemo demo;
		
		ClockTimerTask(M100SCLDemo demo)
		{
			this.demo = demo;			
			label = new Label(5,5,250,10);
		}
		
		public void run()
		{			
			label.setText(new StringBuffer().append("Datum: ").append(new Date()).toString());					
			try
			{
				demo.m100.draw(label);
			}
			catch (IOException ex)
			{
				log.error("clock runs into", ex);
			}
			
		}
	}
}
