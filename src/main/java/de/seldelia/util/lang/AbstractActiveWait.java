package de.seldelia.util.lang;

/**
 * Diese Klasse implementiert das Schema eines Active-Wait.
 * Active-Wait wird hier nicht empfohlen, sondern ist i.a. eine sehr schlechte Faktik!
 * Wir verwenden sie, wenn wie folgt verfaehrt wird:
 * a) Waehle einen Timeout, der realistisch ist.
 * b) Waehle ein Splitting, der vertraeglich fuer stets angebrachtes yield() ist.
 * c) Wenn a+b berechtigt sind, aber immer noch ein nicht handlebar kleines Polling erzeugen, 
 *    dann handele NICHT implizit, sondern dokumentiere die Werte (Timeout, Splitting, Polling).
 * Anmerkung: Mitunter ist eine Active-Wait erforderlich, wenn eine anderweitige Synchronization
 *            zu komplex oder zu fehlertraechtig oder zu langsam ist. Dabei ist jedoch stets der
 *            Fakt zu beachten, dass CPU-Last entsteht.
 */
public abstract class AbstractActiveWait {


  /** Default-Wert des Pollings innerhalb des Gesamt-Timeouts */
  private final static int DEFAULT_POLLING_DIVISOR = 100;
  
  private volatile boolean canceled;
	private int pollingDivisor = DEFAULT_POLLING_DIVISOR;
	
  /**
   * Wartet in einer Polling-Schleife solange, bis isFinish() true liefert.
	 * Das polling ist so angesetzt, dass stets ein yield() ausgeloest wird.
	 * Ist das Zeitfenster zu klein gewaehlt, kann es zu einem Polling-Effekt mit sehr kleinen 
   * Zeitfenstern kommen, was unguenstig sein kann.
	 * In diesem Fall ggf. Divisor erniedrigen. Dabei sind jedoch auch periodische Gegeneffekte 
   * moeglich, derenthalben der Divisor nicht beliebig klein gemacht werden darf.
   *@param timeout der Gesamttimeout wird in Bloecke geteilt
   *@throws ActiveWaitTimeoutException
   *@throws ActiveWaitCancelException
   *@throws InterruptedException
   *@see #setPollingDivisor(int)
   */
	public void activeWait(int timeout) throws ActiveWaitTimeoutException,
            ActiveWaitCancelException, InterruptedException {
		if (timeout <= 0) throw new IllegalArgumentException("timeout must be more then 0");

		int waitCounter = 0;

		// Sobald isFinished() telegrafiert, dass alles gut ist, geht es weiter.
		while (!isFinished() && waitCounter < pollingDivisor && !canceled) {
			int sleepTime = timeout / pollingDivisor;
			Thread.sleep(sleepTime);
			waitCounter++;
		}

		// Bei Cancel wird zunaechst der Cancel beachtet, sodass der User ggf.
		// aufraeumen kann...ein Timeout wuerde hochkommen.
		if (isCanceled()) {
			throw new ActiveWaitCancelException();
		} else if (isFinished()) {
			// das ist der Normalfall
		} else {
			// Timeout
			throw new ActiveWaitTimeoutException();
		}
	}

	/**
   * Cancelt das Wartn.
   */
  public void cancel() {
		canceled = true;
	}

	/**
   * Siehe setPollingDivisor
   *@return pollingDivisor
   */
	public int getPollingDivisor() {
		return pollingDivisor;
	}

	/**
   * Default-Wert des Pollings innerhalb des Gesamt-Timeouts ist 100.
   * Das heisst, durch 1/100 des Gesamt-Timeouts wird der Wartethread durch sleep() schlafen 
   * gelegt, wobei das dann stets ein yield() zur Folge hat. Damit sollte es nicht zu CPU-Leerlauf 
   * kommen. Allerdings sind Faktoiden moeglich, die erneut periodisch alles blockieren; in diesem 
   * Fall sollte der Divisor reduziert werden.
   *@param pollingDivisor
   */
	public void setPollingDivisor(int pollingDivisor) {
		this.pollingDivisor = pollingDivisor;
	}

	/**
   * Diese Methode ist fuer das Polling entscheidend. Ihre Anforderung 
   * ist, dass der Prozess, der das Warten aufgemacht hat, das hier sichtbar so kennzeichnet,
   * dass der Wartende davon keine inkonsistent halbfertige Wahrheit bekommt.
   *@return Status
   */
	protected abstract boolean isFinished();
  
  /**
   * Returns true if cancel was called.
   *@return cancelled
   */
  public boolean isCanceled() {
    return canceled;
  }
}
