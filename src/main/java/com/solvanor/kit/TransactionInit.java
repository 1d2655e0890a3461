/*
 * Tracks a device through transaction initialization and reports the outcome to the
 * onInitTransaction callback. The device feeds its current state list into setDeviceStates, which
 * compares it with the previous snapshot. Newly added states either finish the init through initOK
 * or move to the next Timeout stage, and a removed card aborts it. One Timer at a time counts down
 * the current stage and, on expiry, calls setStatus(TIMEOUTED) from the timer's own thread. Each
 * ending status (OK, ABORTED, TIMEOUTED) cancels that timer. On older devices (oldVersion) no
 * display commands are sent.
 */
package com.solvanor.kit;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class telling about Transaction initialization
 * <p>
 * TransactionInit is passed to callback onInitTransaction
 * to tell application status of transaction initialization. After transaction initialization
 * transaction itself can be processed.
 * </p>
 */
public class TransactionInit {
    /**
     * Captured once in the constructor; when true, setStatus sends neither SHOW_CARD_INSERTION nor
     * SHOW_IDLE.
     */
    private boolean oldVersion;
    private Status status;
    /**
     * Stays UNDEFINED until initOK copies the device's value; setAborted sets it to 0.
     */
    private int appCurrC = Device.UNDEFINED;
    private int appCurrExp = Device.UNDEFINED;
    private String AID;
    private String AIDICC;

    /**
     * Possible Timeouts in Transaction Initialization process models
     */
    public enum Timeout implements AbstractTimeout {
        /**
         * Timeout from initTransaction to Valid Card.
         */
        INIT_TRX_TO_VALID_CARD,
        /**
         * Timeout from card to application select.
         */
        VALID_CARD_TO_APP_SEL,
        /**
         * Timeout from automatic AID to Waiting For Trx Request.
         */
        AUTO_APP_SEL_TO_WAIT_TRX_REQ,
        /**
         * Timeout from manual aid selection to Waiting For Trx Request.
         */
        MAN_APP_SEL_TO_WAIT_TRX_REQ
    }



    /**
     * Possible Statuses of Transaction Initialization
     */
    public enum Status {
        /**
         * Transaction initialization succeeded
         */
        OK(0x01),
        /**
         * Callback transaction initialization timeout occur
         */
        TIMEOUTED(0x02),
        /**
         * Transaction was aborted
         */
        ABORTED(0x03),
        /**
         * Transaction initialization status is waiting
         */
        PENDING(0x04);
        /**
         * The codes double as bit flags for hasThisStatus, although ABORTED (0x03) equals OK and
         * TIMEOUTED combined.
         */
        private long code;

        /**
         * Getter for TransactionInit.Status enum by code
         *
         * @param code code of status to be returned
         * @return Status type of code
         */
        public static Status getByCode(long code) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].code == code) {
                    return values()[i];
                }
            }
            return null;
        }

        Status(long code) {
            this.code = code;
        }

        public long getCode() {
            return code;
        }

        /**
         * Check if all bits of current status are set in flag
         *
         * @param code flag to be compared
         * @return current status bits are contained in flag
         */
        protected boolean hasThisStatus(long code) {
            // For flag 0x03, OK (0x01), TIMEOUTED (0x02) and ABORTED (0x03) all return true, while
            // PENDING (0x04) returns false.
            return (code & this.code) == this.code;
        }
    }

    /**
     * The stage whose timer was last scheduled; setTimeout(null) cancels the timer but keeps this
     * value, and the timer task reads it only for logging.
     */
    protected Timeout runningTimeout = null;


    private Device device;
    /**
     * Maps each Timeout to its delay, which is passed to Timer.schedule in milliseconds.
     */
    private TimeoutHashMap timeouts;
    /**
     * newDeviceStates and removedDeviceStates are rebuilt on every setDeviceStates call as
     * differences against lastDeviceStates.
     */
    private CopyOnWriteArrayList<Device.State> newDeviceStates;
    private CopyOnWriteArrayList<Device.State> removedDeviceStates;
    private CopyOnWriteArrayList<Device.State> lastDeviceStates;
    /**
     * Null while no countdown is pending; a fresh Timer is created for each schedule, because a
     * cancelled java.util.Timer cannot accept new tasks.
     */
    private TransactionInitTimer transactionInitTimer;

    private void sendShowCardInsertion() throws KITExceptionExecutionInCallback {
        device.deviceCommand(Device.Command.SHOW_CARD_INSERTION);
    }

    private void sendShowIdle() throws KITExceptionExecutionInCallback {
        device.deviceCommand(Device.Command.SHOW_IDLE);
    }

    void setStatus(Status status) throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
        // Stored before any callback runs so that onInitTransaction sees the new status.
        this.status = status;
        switch (status) {
            case OK:
                if (runningTimeout != null) {
                    Debug.println("InitTransaction", "timeout:" + runningTimeout.name() + " canceled.");
                }
                runningTimeout = null;
                setTimeout(null);
                break;
            case PENDING:
                // The card-insertion prompt is shown only when no transaction is running and no
                // valid card is already inserted.
                if (!oldVersion && !device.hasRunningTransaction() && !device.hasState(Device.State.VALID_CARD_INSERTED)) {
                    sendShowCardInsertion();
                }
                break;
            case ABORTED:
                // Unlike OK, ABORTED leaves runningTimeout set and only stops its timer.
                if (!oldVersion && !device.hasRunningTransaction()) {
                    sendShowIdle();
                }
                if (runningTimeout != null) {
                    Debug.println("InitTransaction", "timeout:" + runningTimeout.name() + " canceled.");
                }
                setTimeout(null);
                break;
            case TIMEOUTED:
                if (!oldVersion && !device.hasRunningTransaction() && !device.hasState(Device.State.VALID_CARD_INSERTED)) {
                    sendShowIdle();
                }
                if (runningTimeout != null) {
                    Debug.println("InitTransaction", "timeout:" + runningTimeout.name() + " canceled.");
                }
                // As for ABORTED, the expired timer is cancelled so its thread ends.
                setTimeout(null);
                // The listener is notified after the timer is cancelled, and only then does the
                // device drop its reference to this init.
                device.getDeviceCallbacks().onInitTransaction(this);
                device.setCurrentTransactionInitToNull();
                break;
        }
        // This leaves the timer as it is: a non-null value equal to runningTimeout returns at
        // once, and null only cancels any timer again.
        setTimeout(runningTimeout);
    }

    /**
     * Status of Transaction Initialization
     *
     * @return status of transaction initialization
     */
    public Status getStatus() {
        return status;
    }

    void setACC(int appCurrC) {
        this.appCurrC = appCurrC;
    }

    /**
     * Application currency code of transaction
     *
     * @return application currency code
     */
    public int getAppCurrC() {
        return appCurrC;
    }

    void setAIDICC(String AIDICC) {
        this.AIDICC = AIDICC;
    }

    String getAIDICC() {
        return AIDICC;
    }

    void setAppCurrExp(int appCurrExp) {
        this.appCurrExp = appCurrExp;
    }

    int getAppCurrExp() {
        return appCurrExp;
    }

    void setAID(String AID) {
        this.AID = AID;
    }

    /**
     * AID on application level
     *
     * @return AID
     */
    public String getAID() {
        return AID;
    }

    /**
     * A null argument cancels the countdown but keeps runningTimeout. Passing the stage already
     * running does nothing, so repeated state reports do not restart its countdown. A different
     * stage replaces the timer and starts a new one.
     */
    void setTimeout(Timeout newTimeout) {
        if (newTimeout != null) {
            if (this.runningTimeout == newTimeout) {
                return;
            }
            runningTimeout = newTimeout;
        }
        if (transactionInitTimer != null) {
            // Cancelling discards the pending task and lets the timer's thread end.
            transactionInitTimer.cancel();
            transactionInitTimer.purge();
            transactionInitTimer = null;
        }
        if (newTimeout != null) {
            transactionInitTimer = new TransactionInitTimer();
            // timeouts must hold an entry for newTimeout; a missing entry makes intValue throw a
            // NullPointerException.
            transactionInitTimer.schedule(timeouts.get(newTimeout).intValue());
        }
    }

    /**
     * Getter for running timeout
     *
     * @return current running timeout of Transaction Initialization
     */
    public Timeout getTimeout() {
        return runningTimeout;
    }

    void setAborted() throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
        // Runs first so that the timer is stopped and the idle screen is shown before the listener
        // hears of the abort.
        setStatus(Status.ABORTED);
        setACC(0);
        setAID(null);
        device.getDeviceCallbacks().onInitTransaction(this);
        device.setCurrentTransactionInitToNull();
    }

    void setDeviceStates(CopyOnWriteArrayList<Device.State> deviceStates) throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
        // With a last snapshot of [VALID_CARD_INSERTED] and input [VALID_CARD_INSERTED,
        // APPLICATION_SELECTED], the result is new = [APPLICATION_SELECTED] and removed = [].
        newDeviceStates.clear();
        for (Device.State state : deviceStates) {
            if (!lastDeviceStates.contains(state)) {
                newDeviceStates.add(state);
            }
        }

        removedDeviceStates.clear();
        for (Device.State state : lastDeviceStates) {
            if (!deviceStates.contains(state)) {
                removedDeviceStates.add(state);
            }
        }

        // Reaching WAITING_FOR_TRANSACTION_REQUEST overrides every other change and returns before
        // the snapshot is updated.
        if (newDeviceStates.contains(Device.State.WAITING_FOR_TRANSACTION_REQUEST)) {
            initOK();
            return;
        }

        // Several of these checks can fire in one call, and the last setTimeout wins: a card
        // inserted and an application selected together leave AUTO_APP_SEL_TO_WAIT_TRX_REQ
        // running.
        if (newDeviceStates.contains(Device.State.VALID_CARD_INSERTED)) {
            setTimeout(Timeout.VALID_CARD_TO_APP_SEL);
        }
        if (newDeviceStates.contains(Device.State.APPLICATION_SELECTED)) {
            // Older devices report no waiting-for-request state, so an application selection
            // counts as a finished init.
            if (device.isPreTrxInitVersion()) {
                initOK();
            } else {
                setTimeout(Timeout.AUTO_APP_SEL_TO_WAIT_TRX_REQ);
            }
        }
        if (newDeviceStates.contains(Device.State.WAITING_FOR_APPLICATION_SELECTION)) {
            setTimeout(Timeout.MAN_APP_SEL_TO_WAIT_TRX_REQ);
        }

        // A card that disappears aborts the init even if a new stage was just started above, and
        // the snapshot is not updated.
        if (removedDeviceStates.contains(Device.State.VALID_CARD_INSERTED)) {
            setAborted();
            return;
        }

        // Cloned so that later edits to the caller's list cannot change what the next call
        // compares against.
        lastDeviceStates = (CopyOnWriteArrayList<Device.State>) deviceStates.clone();
    }

    private void initOK() throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
        // The device's AID and currency values are copied before the status becomes OK, so the
        // callback receives a filled object.
        AID = device.getAID();
        AIDICC = device.getAIDICC();
        appCurrC = device.getAppCurrC();
        appCurrExp = device.getAppCurrExp();
        setStatus(Status.OK);
        device.getDeviceCallbacks().onInitTransaction(this);
    }

    /**
     * The order matters here. The first timer is scheduled before PENDING, so the setTimeout at
     * the end of setStatus does nothing. oldVersion is set before setStatus reads it. The initial
     * states are then compared with an empty snapshot, so each one counts as new, and a device
     * already waiting for a request completes at once.
     */
    TransactionInit(TimeoutHashMap timeoutHashMap, Device device) throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
        this.device = device;
        this.timeouts = timeoutHashMap;
        lastDeviceStates = new CopyOnWriteArrayList<Device.State>();
        newDeviceStates = new CopyOnWriteArrayList<Device.State>();
        removedDeviceStates = new CopyOnWriteArrayList<Device.State>();
        setTimeout(Timeout.INIT_TRX_TO_VALID_CARD);
        this.oldVersion = this.device.isPreTrxInitVersion();
        setStatus(Status.PENDING);
        // The device's recent states are copied into a fresh list, which setDeviceStates later
        // clones as its snapshot.
        CopyOnWriteArrayList<Device.State> states = new CopyOnWriteArrayList<Device.State>();
        for (Device.State s : device.getRecentDeviceStates()) {
            states.add(s);
        }
        setDeviceStates(states); // fire status change event
        Debug.println(getClass().getName(), "created", 5);
    }

    @Override
    public String toString() {
        String description = "";
        // status is never null after construction, because the constructor always sets PENDING.
        description += "Status:" + status.name() + "\n";
        description += "AID:" + getAID() + "\n";
        description += "AIDICC:" + getAIDICC() + "\n";
        description += "AppCurrC:" + getAppCurrC() + "\n";
        description += "AppCurrExp:" + getAppCurrExp() + "\n";
        return description;
    }

    /**
     * Each instance carries a single task for one scheduled stage and is thrown away once it is
     * cancelled.
     */
    class TransactionInitTimer extends Timer {
        TransactionInitTimerTask myTimerTask;

        protected void schedule(long delay) {
            myTimerTask = new TransactionInitTimerTask();
            if (runningTimeout != null) {
                Debug.println("InitTransaction", "timeout:" + runningTimeout.name() + " scheduled with " + delay + " ms.", 4);
            }
            this.schedule(myTimerTask, delay);
        }
    }

    class TransactionInitTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (runningTimeout != null) {
                    Debug.println("InitTransaction", "task:" + runningTimeout.name() + " hit the timeout.", 4);
                }
                // TIMEOUTED cancels this same timer, notifies the listener and detaches the init
                // from the device.
                setStatus(Status.TIMEOUTED);
            } catch (KITExceptionExecutionInCallback kitExceptionExecutionInCallback) {
            } catch (KITException kitException) {
                // Other KITException types are logged frame by frame at debug level 3; the catch
                // above drops KITExceptionExecutionInCallback without logging.
                for (int i = 0; i < kitException.getStackTrace().length; i++) {
                    Debug.println(this.getClass().getName(), kitException.getStackTrace()[i].toString(), 3);
                }
            }

        }
    }
}
