/*
 * Keeps a running timeout estimate from round-trip samples. Each call to getRTO(int) folds one
 * sample into a smoothed average (srtt) and a smoothed deviation (rttVar), and sets rto to srtt
 * plus k times rttVar. timeout() doubles the current rto. Both paths then clamp the result to the
 * enabled minRTO/maxRTO bounds, so getRTO() returns the latest bounded value. All of this state
 * lives in plain fields and is changed without any locking.
 */
package de.seldelia.util.config;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VanJacobsen implements Serializable {
    private static final int K_DEFAULT = 4;
    private static final int MIN_RTO_DEFAULT = 2000;
    private static final int MAX_RTO_DEFAULT = 16000;
    private static final int RTO_DEFAULT = 3000;
    private static final float ALPHA_DEFAULT = 0.125F;
    private static final float BETA_DEFAULT = 0.25F;
    private static final Log log = LogFactory.getLog(VanJacobsen.class);
    private boolean maxRTOEnabled = true;
    private boolean minRTOEnabled = true;

    /**
     * alpha weights the new sample in srtt, and beta weights the new deviation in rttVar; both are
     * used as fractions between 0 and 1.
     */
    private float alpha = ALPHA_DEFAULT;
    private float beta = BETA_DEFAULT;
    private int k = K_DEFAULT;
    private int maxRTO = MAX_RTO_DEFAULT;
    private int minRTO = MIN_RTO_DEFAULT;
    private int rto = RTO_DEFAULT;
    private int rttVar;
    /**
     * While both srtt and rttVar are zero, the next sample is treated as the first one.
     */
    private int srtt;

    public float getAlpha() {
        return alpha;
    }

    public float getBeta() {
        return beta;
    }

    public int getK() {
        return k;
    }

    public int getMaxRTO() {
        return maxRTO;
    }

    public int getMinRTO() {
        return minRTO;
    }

    /**
     * With the defaults, a first sample r=1000 gives srtt=1000, rttVar=500 and rto=3000. A second
     * sample r=1200 gives rttVar=0.75*500+0.25*200=425, srtt=875+150=1025 and rto=1025+4*425=2725.
     * Each float result is cut to an int.
     */
    public int getRTO(int r) {
        // A first sample of 0 leaves both fields at zero, so the sample after it starts over
        // instead of smoothing.
        if ((rttVar == 0) && (srtt == 0)) {
            initializeRTO(r);
            checkRTOThreshold();
            return rto;
        } else {
            // rttVar must be updated before srtt, because it measures the deviation from the old
            // average, not the new one.
            rttVar = (int) (((1F - beta) * rttVar) + (beta * Math.abs(srtt - r)));
            srtt = (int) (((1F - alpha) * srtt) + (alpha * r));
            rto = srtt + (k * rttVar);

            if (minRTOEnabled || maxRTOEnabled) {
                checkRTOThreshold();
            }

            if (log.isTraceEnabled()) {
                log.trace("rttVar: " + rttVar + ", srtt: " + srtt + ", rto: " + rto);
            }

            return rto;
        }
    }

    public int getRTO() {
        return rto;
    }

    public boolean isMaxRTOEnabled() {
        return maxRTOEnabled;
    }

    public boolean isMinRTOEnabled() {
        return minRTOEnabled;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setBeta(float beta) {
        this.beta = beta;
    }

    public void setK(int k) {
        this.k = k;
    }

    /**
     * A negative value only turns the upper bound off and keeps the stored limit. Zero or more
     * sets the limit and turns the bound back on.
     */
    public void setMaxRTO(int maxRTO) {
        if (maxRTO < 0) {
            if (log.isTraceEnabled()) {
                log.trace("maxRTO value is below zero. Set maxRTOEnabled to false");
            }
            maxRTOEnabled = false;

            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("maxRTO value is: " + this.maxRTO + " Change value to: " + maxRTO);
        }
        maxRTOEnabled = true;
        this.maxRTO = maxRTO;
    }

    /**
     * A negative value turns the lower bound off and keeps the stored limit. Zero or more sets it
     * and turns the bound on again.
     */
    public void setMinRTO(int minRTO) {
        if (minRTO < 0) {
            if (log.isTraceEnabled()) {
                log.trace("minRTO value is below zero. Set minxRTOEnabled to false");
            }
            minRTOEnabled = false;

            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("minRTO value is: " + this.minRTO + " Change value to: " + minRTO);
        }
        minRTOEnabled = true;
        this.minRTO = minRTO;
    }

    public void setRTO(int rto) {
        this.rto = rto;
    }

    /**
     * Doubles the timeout after each expiry. From 3000 it goes to 6000, then 12000, then 24000,
     * which is clamped to 16000 by default.
     */
    public int timeout() {
        rto = rto * 2;

        if (minRTOEnabled || maxRTOEnabled) {
            checkRTOThreshold();
        }

        return rto;
    }

    /**
     * Only one bound is applied per call. If minRTO is set above maxRTO, a low rto is raised to
     * minRTO and is not then lowered to maxRTO.
     */
    private void checkRTOThreshold() {
        if (minRTOEnabled && (rto < minRTO)) {
            if (log.isTraceEnabled()) {
                log.trace("Value of rto: " + rto + " is smaller than minRTO: " + minRTO + " Return value of minRTO");
            }
            rto = minRTO;
        } else if (maxRTOEnabled && (rto > maxRTO)) {
            if (log.isTraceEnabled()) {
                log.trace("Value of rto: " + rto + " is bigger than maxRTO: " + maxRTO + " Return value of maxRTO");
            }
            rto = maxRTO;
        }
    }

    private void initializeRTO(int r) {
        srtt = r;
        rttVar = r / 2;
        rto = srtt + (k * rttVar);

        if (log.isTraceEnabled()) {
            log.trace("First initialization");
            log.trace("Value of rttVar: " + rttVar + " Value of srtt: " + srtt
                    + " Value of rto: " + rto);
            log.trace("Value of alpha:" + alpha + " Value of beta: " + beta
                    + " Value of K: " + k);
        }
    }
}
