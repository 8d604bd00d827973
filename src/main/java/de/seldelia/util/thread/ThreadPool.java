package de.seldelia.util.thread;

import de.seldelia.infoman.handler.EmergencyShutdownHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Threadpool - Arbeiterthreads können der Arbeiterthreadgruppe angehören
 */
public class ThreadPool {

	private static final Log	log = LogFactory.getLog(ThreadPool.class);

	private final EmergencyShutdownHandler emergencyShutdownHandler;

	private final List	availableThreads = new ArrayList();
	private final ThreadGroup	group;

	/**	Name des Threadpools */
	private final String name;

	/**	Zähler für die Instanznummern der Arbeiterthreads */
	private int instanceCounter;

	private final int maximumPoolSize;
	
	/**
	 * Konstruktor
	 * 
	 * @param name			Name des Pools - muss <code>!= null</code> sein
	 * @param group			Node-Threadgruppe - muss <code>!= null</code> sein
	 * @param initialPoolSize	Größe des Poolumang, mit dem dieser Pool gestartet
	 * 						wird
	 * @param maximumPoolSize	Maximaler Poolumgang.
	 * @throws IllegalStateException wenn kein EmergencyShutdownHandler gefunden wird
	 */
	public ThreadPool(String name, ThreadGroup group, int initialPoolSize, int maximumPoolSize) {

		if (name == null || group == null) {

			throw new IllegalArgumentException("name or group cannot be null");
		}

		this.name = name;

		this.group = group;

		// initialPoolSize is not checked against maximumPoolSize. The limit applies only when
		// threads are returned.
		for (int index = 0; index < initialPoolSize; index++) {

			this.availableThreads.add(createAndStartWorkerThread());
		}

		if (log.isTraceEnabled()) {

			log.trace(new StringBuffer(this.name)
				.append(" inital size: ")
				.append(this.availableThreads.size())
				.toString());
		}
		this.maximumPoolSize = maximumPoolSize;
		
		try {
			// The handler is loaded by class name. Any failure to load, instantiate or cast makes
			// the pool unusable; the cause is only logged, not chained.
			Class clazz = Class.forName("de.seldelia.infoman.handler.EmergencyShutdownHandlerImpl");
			Object instance = clazz.newInstance();
			this.emergencyShutdownHandler = (EmergencyShutdownHandler)instance;
		}
		catch(Exception ex)	{
			if (log.isFatalEnabled()) {
				log.fatal(new StringBuffer(this.name)
						.append(" get EmergencyShutdownHandler runs into")
						.toString(), ex);
			}
			throw new IllegalStateException(new StringBuffer(this.name)
				.append(" EmergencyShutdownHandler not found")
				.toString());
		}
	}

	/**
	 * Anweisung, eine Runnable-Instanz ausführen zu lassen
	 *
	 * @param runner	auszuführende Runnable-Instanz
	 * @return	ausführender Arbeiterthread
	 */
	public WorkerThread run(Runnable runner) {

		// getWorkerThread is synchronized, so concurrent callers never receive the same pooled
		// thread.
		WorkerThread	thread = getWorkerThread();

		thread.setRunner(runner);

		return thread;
	}

	/**
	 * Arbeiterthread an den Pool zurückgeben
	 *
	 * @param thread	zurückzugebender Arbeiterthread
	 */
	public synchronized void returnToPool(WorkerThread thread) {

		// A null thread is logged and ignored.
		if (thread == null) {

			log.warn("returnToPool() given thread is null");

			return;
		}

		// Thread tot oder nicht bereit?
		if (!thread.isAlive() || !thread.isReady()) {

			// nicht in den Pool übernehmen, noch lebenden Thread beenden
			if (thread.isAlive()) {

				// A dead or not-ready thread is never pooled; one still alive is shut down so it
				// does not linger.
				thread.shutdown();
			}
			if (log.isTraceEnabled()) {

				log.trace(new StringBuffer(this.name)
					.append(" returnToPool() dead thread. alive:")
					.append(thread.isAlive())
					.append(" ready:")
					.append(thread.isReady())
					.toString());
			}
		}
		else {

			// max. Poolgröße noch nicht erreicht?
			if (this.availableThreads.size() < this.maximumPoolSize) {

				// maximumPoolSize caps only idle threads held here, not how many threads are
				// handed out.
				this.availableThreads.add(thread);

				if (log.isTraceEnabled()) {

					log.trace(new StringBuffer(this.name)
						.append(" returnToPool() size: ")
						.append(this.availableThreads.size())
						.toString());
				}
			}
			else {
				// Pool voll => Thread beenden
				thread.shutdown();
			}
		}
	}

	/**
	 * liefert nächstgrößte Instanznummer zurück
	 *
	 * @return	nächstgrößte Instanznummer
	 */
	private synchronized int getNextInstanceNumber() {

		// Post-increment: the first worker gets number 0.
		return this.instanceCounter++;
	}

	/**
	 * Arbeiterthread erzeugen und sofort starten
	 * 
	 * @return	erzeugter Arbeiterthread
	 */
	private WorkerThread createAndStartWorkerThread() {

		// Thread erzeugen
		WorkerThread	thread = new WorkerThread(new StringBuffer(this.name)
				.append("WorkerThread")
				.toString(), getNextInstanceNumber(), this.group);

		// und sofort starten
		try {

			thread.start();
		}
		catch(Throwable ex) {
			if (log.isFatalEnabled()) {

				log.fatal(new StringBuffer(this.name)
					.append(" runs into")
					.toString(), ex);
			}
			// A failed start triggers the emergency shutdown with the error message.
			this.emergencyShutdownHandler.shutdown(new StringBuffer(this.name)
				.append(" ThreadStartErr:")
				.append(ex.getMessage())
				.toString());
		}

		return thread;
	}

	/**
	 * holt einen Arbeiterthread aus dem Pool. Ist keiner verfügbar, wird
	 * ein neuer erzeugt
	 * 
	 * @return	Arbeiterthread
	 */
	protected synchronized WorkerThread getWorkerThread() {

		WorkerThread	thread;

		// Kein Thread im Pool verfügbar?
		if (this.availableThreads.isEmpty()) {

			// Ja, also neuer Thread erzeugen und starten
			thread = createAndStartWorkerThread();
		}
		else {

			// Nein, also einen aus der Liste nehmen
			thread = (WorkerThread)this.availableThreads.remove(0);
		}

		if (log.isTraceEnabled()) {

			log.trace(new StringBuffer(this.name)
				.append(" getWorkerThread() size: ")
				.append(this.availableThreads.size())
				.toString());
		}
		// Arbeiter-THread einfach zurückgeben (o.B.d.A)
		return thread;
	}
}
