package de.seldelia.util.thread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Arbeiter, der Runnable-Instanzen laufen lässt
 */
public class WorkerThread extends Thread {

	private static final Log	log = LogFactory.getLog(WorkerThread.class);

	private Runnable	runner;

	/**	Nur wenn dieses Flag true geworden ist, darf er sich beenden */
	private volatile boolean	stop;

	private volatile boolean waitingForNextJob;

	/**
	 * Beenden des Threads veranlassen
	 */
	public synchronized void shutdown() {

		this.stop = true;

		notifyAll();
	}

	/**
	 * Konstruktor - erzeugt Arbeiterthread
	 * 
	 * @param name			Name des Arbeiterthreads
	 * @param instanceNumber	Instanznummer des Arbeiterthread
	 * @param group			Threadgruppe, in den der Arbeiterthread
	 * 						eingeordnet wird
	 */
	public WorkerThread(String name, int instanceNumber, ThreadGroup group) {

		super(group, new StringBuffer(name)
				.append("-")
				.append(instanceNumber)
				.toString());

		if (log.isTraceEnabled()) {

			log.trace(new StringBuffer(getName())
				.append(" created")
				.toString());
		}
	}

	/**
	 * Runnerinstanz setzen
	 * 
	 * @param runner	Runner dieses Arbeiterthreads 
	 */
	public synchronized void setRunner(Runnable runner) {

		if (runner == null) {

			throw new IllegalArgumentException("runner cannot be null");
		}

		if (log.isTraceEnabled()) {

			log.trace(new StringBuffer(getName())
				.append(" setRunner() ")
				.append(runner)
				.toString());
		}
		this.runner = runner;

		// falls schon wartet
		notifyAll();
	}

	/**
	 * hat dieser Arbeiterthread einen Job zu bearbeiten?
	 * 
	 * @return	false, wenn er einen Job bearbeitet
	 */
	public synchronized boolean isReady() {

		return isAlive() && this.waitingForNextJob && !this.stop;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		do {

			// Runable-Instanz holen bzw. warten bis eine gesetzt wird
			Runnable	localRunner = null;

			synchronized (this) {

				// keine da?
				if (this.runner == null) {

					// warten bis eine gesetzt wird
					log.trace(new StringBuffer(getName())
						.append(" wait for next job")
						.toString());

					this.waitingForNextJob = true;

					try {

						wait();
					}
					catch(Exception ex) {

						log.error(new StringBuffer(getName())
							.append(" runs into")
							.toString(), ex);
					}
				}
				else {
					// Nein, also wurde eine gesetzt
					this.waitingForNextJob = false;

					localRunner = this.runner;

					// direkt für den nächsten Lauf nullen
					this.runner = null;
				}
			}

			if (localRunner != null) {

				if (log.isTraceEnabled()) {

					log.trace(new StringBuffer(getName())
						.append(" before sync ")
						.append(localRunner)
						.toString());
				}
				if (log.isTraceEnabled()) {

					log.trace(new StringBuffer(getName())
						.append(" before run ")
						.append(localRunner)
						.toString());
				}
				try {

					localRunner.run();
				}
				catch(Exception ex) {
					// Fehler des Runners beenden den Arbeiterthread nicht
					log.error(new StringBuffer(getName())
						.append(" runs into")
						.toString(), ex);
				}
				finally	{

					if (log.isTraceEnabled()) {

						log.trace(new StringBuffer(getName())
							.append(" done ")
							.append(localRunner)
							.toString());
					}
					// signalisieren, dass der Job getan ist; auf den Runner Wartende wecken
					synchronized(localRunner)	{

						this.waitingForNextJob = true;

						localRunner.notifyAll();

						localRunner = null;
					}
				}
			}
		} while(!this.stop);

		if (log.isTraceEnabled()) {

			log.trace(new StringBuffer(getName())
				.append(" stopped")
				.toString());
		}
	}
}
