package de.seldelia.infoman.io.linux.msvc;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Die Klasse MSVC erlaubt die Ausführung von Kommandos,
 * um Unix-Services mittels minit zu beeinflussen.
 */
public final class MSVC {

        private static final Log log = LogFactory.getLog(MSVC.class);

        private static final String DEFAULT_MSVC_EXECUTABLE = "msvc";

        /**
         * Konstruktor.
         */
        protected MSVC() {
                super();
        }

        /**
         * Startet eine Alarm-Periode für einen minit-Service.
         *
         * @param service minit-Service, für den die Alarm-Periode gestartet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void alarm(String service) throws IOException {
                execMsvcCommand("-a", service);
        }

        /**
         * Setzt einen minit-Service fort.
         *
         * @param service Der minit-Service, der fortgesetzt werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void continueService(String service) throws IOException {
                execMsvcCommand("-c", service);
        }

        /**
         * Liefert die PID eines minit-Services zurück.
         *
         * @param service Der minit-Service, dessen PID ermittelt werden soll.
         *
         * @return die PID.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static int getPID(String service) throws IOException {
                String result = execMsvcCommand("-g", service);
                int pid;
                try {
                    pid = Integer.parseInt(result);
                }
                catch (NumberFormatException ex) {
                    throw new IOException(ex);
                }
                return pid;
        }

        /**
         * Schickt einen SIGHUP an einen minit-Service.
         *
         * @param service minit-Service, an den der SIGHUP gesendet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void hangup(String service) throws IOException {
                execMsvcCommand("-h", service);
        }

        /**
         * Schickt einen SIGINT an einen minit-Service.
         *
         * @param service minit-Service, an den der SIGINT gesendet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void interrupt(String service) throws IOException {
                execMsvcCommand("-i", service);
        }

        /**
         * Schickt einen SIGKILL an einen minit-Service.
         *
         * @param service minit-Service, an den der SIGKILL gesendet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void kill(String service) throws IOException {
                execMsvcCommand("-k", service);
        }

        /**
         * Schickt einen SIGSTOP an einen minit-Service.
         *
         * @param service minit-Service, an den der SIGSTOP gesendet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void pause(String service) throws IOException {
                execMsvcCommand("-p", service);
        }

         /**
         * Startet einen minit-Service neu. Wird ein Service übergeben, für den ein
        * Dienst nicht existiert, wird dieser gestartet und stellt somit keinen
         * Fehlerfall dar.
         *
         * @param service Der minit-Service, der neu gestartet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void restart(MinitService service) throws IOException {
                // ggf. Dienst stoppen
                try {
                        stop(service.getName());
                }
                catch (NoSuchServiceException ex) {
                        log.trace("restart() stop failed, service doesn't exist: "+ex.getMessage());
                }
                // anschließend starten
                start(service);
        }

        /**
         * Startet einen minit-Service. Dabei wird unterschieden, ob das respawning
         * aktiviert ist oder nicht. Der Aufruf erfolgt dann über das bestimmte
         * Kommando.
         *
         * @param service Der minit-Service, der gestartet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
		public static void start(MinitService service) throws IOException {
				if (service.isRespawn()) {
						if (log.isTraceEnabled()) {
							log.trace("start() "+service+" started with enabled respawning");
						}
						start(service.getName());
				}
				else {
						if (log.isTraceEnabled()) {
							log.trace("start() "+service+" started once");
						}
						startOnce(service.getName());
				}
		}

        /**
         * Startet einen minit-Service: "msvc -u " mit respawn.
         *
         * @param service Der minit-Service, der gestartet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void start(String service) throws IOException {
                execMsvcCommand("-u", service);
        }

        /**
         * Startet einen minit-Service: "msvc -o" ohne respawn.
         *
         * @param service Der minit-Service, der gestartet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void startOnce(String service) throws IOException {
                execMsvcCommand("-o", service);
        }

        /**
         * Fragt minit, den übergebenen Service zu stoppen:
         * "msvc -d" ohne respawn.
         *
         * @param service Der minit-Service, der gestoppt werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void stop(MinitService service) throws IOException {
                stop(service.getName());
        }

        /**
         * Fragt minit, den übergebenen Service zu stoppen:
         * "msvc -d" ohne respawn.
         *
         * @param service Der minit-Service, der gestoppt werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void stop(String service) throws IOException {
                execMsvcCommand("-d", service);
        }

        /**
         * Beendet einen minit-Service.
         *
         * @param service Der minit-Service, der beendet werden soll.
         *
         * @throws IOException falls die Service (noch) nicht existiert oder ein
         *                            anderer Fehler aufgetreten ist.
         */
        public static void terminate(String service) throws IOException {
                execMsvcCommand("-t", service);
        }

		protected static String execMsvcCommand(String option, String service)
				throws IOException {
				ExecService.Response response = null;
				try {
						ExecService exec = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
						response = exec.executeResponse(new String[]{DEFAULT_MSVC_EXECUTABLE, option, service});
				}
				catch (Exception ex) {
						log.error("runs into", ex);
						throw new IOException(ex.getMessage());
				}
				switch (response.getExitCode()) {
						case 0:
								return response.getStd().trim();
						case 1:
							if (response.getErr().trim().indexOf("no such service") > 0) {
									throw new NoSuchServiceException(response.getErr().trim());
							}

						default:
								throw new IOException(response.getErr().trim());
				}
		}

}
