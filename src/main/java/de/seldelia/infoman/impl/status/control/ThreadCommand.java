package de.seldelia.infoman.impl.status.control;

import de.seldelia.util.control.CommandHandler;

import java.io.PrintWriter;

public class ThreadCommand implements CommandHandler
{
	public void execute(String[] parameters, PrintWriter out) throws Exception
	{
		if( parameters[0].equalsIgnoreCase( "enumerate" ))
		{
			int activeThreads = Thread.activeCount()*2;
			
			Thread[] threads = new Thread[activeThreads];
			
			Thread.currentThread().getThreadGroup().list();

			activeThreads = Thread.enumerate( threads );

			printThreads( out, threads, activeThreads );
		}
		else
		{
			throw new IllegalArgumentException("unkown command '"+parameters[0]+"'");
		}

	}
	
	/**
	 * print a thread
	 * 
	 * @param out the output stream
	 * @param thread the thread wich should be printed
	 */
	protected void printThread( PrintWriter out, Thread thread )
	{
		out.print( thread.getName() );
		out.print( " (prio: ");
		out.print( thread.getPriority() );
		out.print( ", daemon: ");
		out.print( thread.isDaemon() );
		out.print( ", alive: ");
		out.print( thread.isAlive() );
		out.println( ")" );
	}

	
	/**
	 * print a number of treads
	 * 
	 * @param out the output stream
	 * @param threads array with the threads which should be printed
	 * @param count the number of threads in the array which should be printed
	 */
	protected void printThreads( PrintWriter out, Thread[] threads, int count )
	{
		for (int i=0; i<count; i++)
		{
			printThread( out, threads[i] );
		}
	}

}
