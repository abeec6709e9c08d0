/*
 * Wraps a Socket.IO client so that subclasses get lifecycle callbacks and callers get
 * request/response calls as RxJava Observables or coroutine Deferreds. connect builds the socket
 * and sends its lifecycle events through onPacket, which updates status, isAuthenticated and the
 * throttle timestamps, then calls the abstract hooks. Each emit variant sets up three things: a
 * one-shot listener for a reply on the same event name, an Ack that only answers "chat", and a
 * timeout callback. It then passes control to checkConnectionAndRetry, which sends only once the
 * socket is connected and authenticated, or connected alone in WOA mode. Timeout timers are keyed
 * by action name and shared by setupTimeout and cancelTimer, so each action has at most one
 * pending timeout.
 */
package com.mivitra.lib.library

import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.lang.reflect.Type
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Only subclasses can create an instance, because the constructor is protected; they supply the
 * lifecycle and logging hooks declared abstract below.
 */
abstract class QUpSocket protected constructor() {
    enum class SocketType {
        SENT, RECEIVED, TIMEOUT, ON
    }

    enum class Status {
        NOT_CONNECTED, DISCONNECTED, CONNECTING, CONNECTED
    }

    enum class Mode {
        ON, WOO, WOOL, WOE, WOA
    }

    /**
     * Timestamps in epoch milliseconds, where 0 means "not recorded"; onPacket uses them to drop
     * repeated events and to decide between onOpen and reOpen.
     */
    private var mLastTimeError: Long = 0
    private var mLastTimeDisconnect: Long = 0
    private var mLastTimeConnect: Long = 0
    private var mErrorTimes = 0
    /**
     * Retry budget passed to checkConnectionAndRetry: checks run at counts 6 down to 0, with 5 s
     * between them, so a request waits about 30 s before it times out.
     */
    internal val maxRetry = 6
    /**
     * One pending timeout subscription per action name; guarded by the synchronized setupTimeout
     * and cancelTimer.
     */
    private val timers = HashMap<String, Disposable>()
    /**
     * Keyed by action name, so a second entry for the same action replaces the first;
     * callQueueRequest drains it and the timeout callbacks remove entries.
     */
    internal val queues = HashMap<String, Any>()
    /**
     * Set only in connect, so calling a typed on or emit before connect throws
     * UninitializedPropertyAccessException when gson is first used.
     */
    private lateinit var gson: Gson
    var isAuthenticated = false
    internal var socket: Socket? = null
    var status: Status = Status.NOT_CONNECTED
    /**
     * checkAuthenticateTimeout does nothing unless this flag is true.
     */
    var isAuthenticateTimeout = false
    private var countTimeoutWaiting = 0

    @Throws(URISyntaxException::class)
    open fun connect(url: String, gson: Gson, options: IO.Options) {
        // Listeners added through on() belong to the old socket, so they must be registered again
        // after a reconnect through this method.
        this.gson = gson
        if (socket != null) {
            socket?.disconnect()
            // Zeroing mLastTimeConnect makes the next "connect" event call onOpen rather than
            // reOpen.
            mLastTimeConnect = 0
            mLastTimeDisconnect = 0
            mLastTimeError = 0
            mErrorTimes = 0
            socket = null
        }
        socket = IO.socket(url, options)
        if (socket == null) throw NullPointerException()
        // Several client events are folded into three: connect_error, error and reconnect_error
        // all become "error", and reconnect becomes "connect".
        socket?.on("connect") { args ->
            onPacket("connect", args)
            log("SocketEvent", "socket connected", args)
        }?.on("connecting") { args ->
            log("SocketEvent", "socket connecting", args)
        }?.on("connect_error") { args ->
            onPacket("error", args)
            log("SocketEvent", "socket connect error", args)
        }?.on("error") { args ->
            onPacket("error", args)
            log("SocketEvent", "socket error", args)
        }?.on("disconnect") { args ->
            onPacket("disconnect", args)
            log("SocketEvent", "socket disconnect", args)
        }?.on("reconnect") { args ->
            onPacket("connect", args)
            log("SocketEvent", "socket reconnect", args)
        }?.on("reconnecting") { args ->
            onPacket("reconnecting", args)
            log("SocketEvent", "socket reconnecting", args)
        }?.on("reconnect_error") { args ->
            onPacket("error", args)
            log("SocketEvent", "socket reconnect error", args)
        }
        socket?.connect()
    }

    /**
     * Status is updated before any early return, so the status stays correct even when an event is
     * dropped as a duplicate.
     */
    private fun onPacket(action: String, args: Array<out Any?>) {
        when (action) {
            "connect" -> {
                status = Status.CONNECTED
                val now = System.currentTimeMillis()
                val lastTimeConnect = mLastTimeConnect
                // Drops a second connect that arrives within 1 s of the first, for example a
                // "reconnect" at 10400 after a "connect" at 10000, so hooks are not called twice.
                if ((now - lastTimeConnect) < 1000) return
                mLastTimeConnect = now
                mLastTimeError = 0
                mErrorTimes = 0
                mLastTimeDisconnect = 0
                // a previous connection means this is a reconnection
                if (lastTimeConnect > 0) {
                    reOpen(*args)
                } else {
                    onOpen(*args)
                }
            }

            "disconnect" -> {
                status = Status.DISCONNECTED
                isAuthenticated = false
                mLastTimeDisconnect = System.currentTimeMillis()
                // Only a server-initiated disconnect calls onServerClose, and it runs before
                // onClose.
                if (args.isNotEmpty() && "io server disconnect".equals(args[0].toString(), ignoreCase = true)) {
                    onServerClose()
                }
                onClose()
            }

            "reconnecting" -> {
                status = Status.CONNECTING
                // Reports reconnect attempts only when the last error came more than 25 s after
                // the disconnect; for example, disconnect at 100000 and error at 130000 gives
                // 30000 > 25000. args[0] is cast to Int as the attempt number.
                if ((mLastTimeError - mLastTimeDisconnect) > mTimeToError) {
                    onConnecting(args[0] as Int)
                }
            }

            "error" -> {
                val now = System.currentTimeMillis()
                // Errors within 1 s of the previous one are dropped without raising mErrorTimes.
                if ((now - mLastTimeError) < 1000) return
                // If no disconnect was recorded, the time of the first error becomes the baseline
                // for the 25 s check in "reconnecting".
                if (mLastTimeDisconnect == 0L) {
                    mLastTimeDisconnect = now
                }
                mLastTimeError = now
                // mErrorTimes restarts from 1 after each accepted connect, since connect zeroes
                // it; a first argument that is not an Exception reaches onError as null.
                mErrorTimes++
                onError(args[0] as? Exception, mErrorTimes)
            }
        }
    }

    protected abstract fun onOpen(vararg args: Any?)
    protected abstract fun onError(e: Exception?, times: Int)
    protected abstract fun onClose()
    protected abstract fun reOpen(vararg args: Any?)
    open fun onServerClose() {}
    protected abstract fun onConnecting(times: Int)
    protected abstract fun printLog(type: SocketType, action: String, args: Any?)
    protected abstract fun printLog(type: String, action: String?, args: Any?)

    /**
     * Passes only the first argument; an empty vararg is passed as the empty array itself.
     */
    private fun log(type: SocketType, action: String, vararg args: Any?) {
        printLog(type, action, if (args.isNotEmpty()) args[0] else args)
    }

    private fun log(type: String, action: String?, args: Array<out Any?>) {
        // Lifecycle logging goes quiet once more than 100 errors have been counted since the last
        // connect.
        if (mErrorTimes > 100) return
        printLog(type, action, if (args.isNotEmpty()) args[0] else args)
    }

    /**
     * Registers nothing if connect has not created a socket yet. When the server sends more than
     * one argument, the last is cast to Ack and is answered with the action name, and a missing
     * payload becomes an empty JSONObject.
     */
    fun on(action: String, listener: Emitter.Listener): QUpSocket {
        socket?.on(action) { args ->
            if (args.size > 1) {
                (args[args.size - 1] as Ack).call(action)
            }
            val arg = args.getOrNull(0) ?: JSONObject()
            listener.call(arg)
            log(SocketType.ON, action, arg)
        }
        return this
    }

    /**
     * The payload's toString() is parsed by gson into type before the listener sees it.
     */
    fun on(action: String, listener: Emitter.Listener, type: Type): QUpSocket {
        socket?.on(action) { args ->
            if (args.size > 1) {
                (args[args.size - 1] as Ack).call(action)
            }
            val arg = args.getOrNull(0) ?: JSONObject()
            listener.call(gson.fromJson(arg.toString(), type))
            log(SocketType.ON, action, arg)
        }
        return this
    }

    /**
     * The Observable is created lazily, so nothing is sent until subscription, and each new
     * subscriber sends the request again.
     */
    protected open fun emit(action: String, arg: Any, mode: Mode): Observable<Any> {
        return Observable.create { e: ObservableEmitter<Any> ->
            // use for request to server
            if (mode !in arrayOf(Mode.WOO, Mode.WOOL)) {
                // Any incoming event with this name is taken as the reply, and so is every other
                // once-listener pending on the same action.
                socket?.once(action) { args ->
                    cancelTimer(action)

                    val argument = args.getOrNull(0) ?: JSONObject()
                    if (!e.isDisposed) {
                        e.onNext(argument)
                        e.onComplete()
                    }

                    // Response with client's data (if have x-request-id)
                    if (arg is JSONObject && arg.has("x-request-id") && argument is JSONObject) {
                        // Copies the request id into the reply after it has already been
                        // delivered, so the change only shows in the log.
                        argument.put("x-request-id", arg["x-request-id"])
                    }
                    log(SocketType.RECEIVED, action, argument)
                }
            }
            // Acts only for the "chat" action and needs a non-null second argument, which becomes
            // the result.
            val acknowledge = Ack { args ->
                if (!e.isDisposed && action == "chat" && args.size > 1 && args[1] != null) {
                    cancelTimer(action)
                    e.onNext(args[1])
                    e.onComplete()
                }
            }
            // socket.off(action) removes every listener for the event, including those added
            // through on().
            val timeoutCallBack = {
                queues.remove(action)
                if (mode !in arrayOf(Mode.WOO, Mode.WOOL)) socket?.off(action)
                if (Mode.WOE != mode) {
                    if (!e.isDisposed) e.onError(TimeoutException("timeout"))
                    log(SocketType.TIMEOUT, action, arg)
                }
            }
            // This untyped form always arms the 30 s timeout.
            checkConnectionAndRetry(action, arg, mode, true, maxRetry, acknowledge, timeoutCallBack)
        }
    }

    /**
     * Mutates the caller's JSONObject by adding a fresh x-request-id for each subscription.
     */
    protected open fun <S : Any> emit(
        action: String,
        arg: Any,
        mode: Mode,
        clazz: Type,
        withTimeout: Boolean
    ): Observable<S> {
        return Observable.create { e: ObservableEmitter<Any> ->
            val uuid = UUID.randomUUID().toString()
            if (arg is JSONObject) {
                arg.put("x-request-id", uuid)
            }
            // use for request to server
            if (mode !in arrayOf(Mode.WOO, Mode.WOOL)) {
                socket?.once(action) { args ->
                    cancelTimer(action)

                    val argument = args.getOrNull(0) ?: JSONObject()
                    if (!e.isDisposed) {
                        // String replies pass through unparsed; any other reply is parsed by gson
                        // into clazz.
                        e.onNext(if (argument is String) argument else gson.fromJson<Any>(argument.toString(), clazz))
                        e.onComplete()
                    }

                    if (argument is JSONObject) {
                        argument.put("x-request-id", uuid)
                    }
                    log(SocketType.RECEIVED, action, argument)
                }
            }
            val acknowledge = Ack { args ->
                if (!e.isDisposed && action == "chat" && args.size > 1 && args[1] != null) {
                    cancelTimer(action)
                    e.onNext(if (args[1] is String) args[1] else gson.fromJson<Any>(args[1].toString(), clazz))
                    e.onComplete()
                }
            }
            val timeoutCallBack = {
                queues.remove(action)
                if (mode !in arrayOf(Mode.WOO, Mode.WOOL)) socket?.off(action)
                if (Mode.WOE != mode) {
                    if (!e.isDisposed) e.onError(TimeoutException("timeout"))
                    log(SocketType.TIMEOUT, action, arg)
                }
            }
            checkConnectionAndRetry(action, arg, mode, withTimeout, maxRetry, acknowledge, timeoutCallBack)
        } as Observable<S>
    }

    /**
     * Unlike the Observable forms, this sends at call time, not on subscription.
     */
    protected open fun <S : Any> emitAsync(
        action: String,
        arg: Any,
        mode: Mode,
        clazz: Type,
        withTimeout: Boolean
    ): Deferred<S> {
        val result = CompletableDeferred<Any?>()
        val uuid = UUID.randomUUID().toString()
        if (arg is JSONObject) {
            arg.put("x-request-id", uuid)
        }
        // Cancelling the Deferred removes the action's listeners, except in WOO and WOOL, which
        // never added one.
        result.invokeOnCompletion {
            if (result.isCancelled && mode !in arrayOf(Mode.WOO, Mode.WOOL)) {
                socket?.off(action)
            }
        }

        // use for request to server
        if (mode !in arrayOf(Mode.WOO, Mode.WOOL)) {
            socket?.once(action) { args ->
                cancelTimer(action)
                val argument = args.getOrNull(0) ?: JSONObject()
                // complete returns false and has no effect if the Deferred is already done, so a
                // late reply after a timeout is ignored.
                if (!result.isCancelled) {
                    result.complete(
                        if (argument is String) {
                            argument
                        } else {
                            gson.fromJson<Any>(argument.toString(), clazz)
                        }
                    )
                }
                if (argument is JSONObject) {
                    argument.put("x-request-id", uuid)
                }
                log(SocketType.RECEIVED, action, argument)
            }
        }

        val acknowledge = Ack { args ->
            if (!result.isCancelled && action == "chat" && args.size > 1 && args[1] != null) {
                cancelTimer(action)
                result.complete(
                    if (args[1] is String) {
                        args[1]
                    } else {
                        gson.fromJson<Any>(args[1].toString(), clazz)
                    }
                )
            }
        }

        val timeoutCallBack = {
            queues.remove(action)
            if (mode !in arrayOf(Mode.WOO, Mode.WOOL)) socket?.off(action)
            if (Mode.WOE != mode) {
                if (result.isActive) {
                    result.completeExceptionally(TimeoutException("timeout"))
                }
                log(SocketType.TIMEOUT, action, arg)
            }
        }
        checkConnectionAndRetry(action, arg, mode, withTimeout, maxRetry, acknowledge, timeoutCallBack)

        // Unchecked cast: a value that is not really an S fails only where the caller uses it.
        return result as Deferred<S>
    }

    /**
     * Each call counts one tick while the flag is set: ticks 1–5 do nothing, ticks 6–20 each call
     * socket.connect(), and tick 21 resets the count and calls onServerClose.
     */
    internal fun checkAuthenticateTimeout() {
        if (!isAuthenticateTimeout) return
        countTimeoutWaiting++
        if (countTimeoutWaiting > 5) {
            if (countTimeoutWaiting > 20) {
                countTimeoutWaiting = 0
                onServerClose()
            } else {
                socket?.connect()
            }
        }
    }

    internal fun checkConnectionAndRetry(
        action: String,
        arg: Any,
        mode: Mode,
        withTimeout: Boolean,
        retryCount: Int,
        acknowledge: Ack,
        timeoutCallBack: () -> Unit
    ) {
        // With maxRetry 6, the call that reaches -1 is the eighth, so seven checks fail before the
        // callback runs.
        if (retryCount < 0) return timeoutCallBack.invoke()
        // waits before checking the connection again
        suspend fun retryAfterDelay() {
            delay(5000)
            checkConnectionAndRetry(action, arg, mode, withTimeout, retryCount - 1, acknowledge, timeoutCallBack)
        }

        // A status of NOT_CONNECTED, meaning connect was never called, reaches the else branch and
        // times out at once.
        when (status) {
            Status.CONNECTED -> when {
                // Connected but not yet authenticated: waits and checks again, unless the mode is
                // WOA.
                !isAuthenticated && mode != Mode.WOA -> GlobalScope.launch { retryAfterDelay() }
                else -> {
                    // The timeout is armed only at the moment of sending, so the 30 s counts from
                    // the actual emit.
                    if (withTimeout) setupTimeout(action, timeoutCallBack)
                    socket?.emit(action, arrayOf(arg), acknowledge)
                    log(SocketType.SENT, action, arg)
                }
            }

            // Asks the client to connect, then checks again after 5 s.
            Status.DISCONNECTED, Status.CONNECTING -> {
                socket?.connect()
                GlobalScope.launch { retryAfterDelay() }
            }

            else -> timeoutCallBack.invoke()
        }
    }

    /**
     * Cancels any timer already set for the action, so two requests for the same action share one
     * timeout, and only the latest one's callback can fire.
     */
    @Synchronized
    private fun setupTimeout(action: String, timeoutCallBack: () -> Unit) {
        cancelTimer(action)
        // Both the normal tick and an error from the timer run the timeout callback.
        val subscription = Observable.timer(30000, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .subscribe(
                {
                    timeoutCallBack.invoke()
                },
                {
                    timeoutCallBack.invoke()
                }
            )
        timers[action] = subscription
    }

    fun emit(action: String, arg: Any): Observable<Any> {
        return emit(action, arg, Mode.ON)
    }

    fun emitWOE(action: String, arg: Any): Observable<Any> {
        return emit(action, arg, Mode.WOE)
    }

    fun emitWOO(action: String, arg: Any): Observable<Any> {
        return emit(action, arg, Mode.WOO)
    }

    fun emitWOOL(action: String, arg: Any): Observable<Any> {
        return emit(action, arg, Mode.WOOL)
    }

    /**
     * Typed forms take a Gson Type, so generic results can be parsed.
     */
    fun <S : Any> emit(action: String, arg: Any, clazz: Type): Observable<S> {
        return emit(action, arg, Mode.ON, clazz, true)
    }

    /**
     * WOE variants pass withTimeout = false, so they rely only on the retry budget to give up.
     */
    fun <S : Any> emitWOE(action: String, arg: Any, clazz: Type): Observable<S> {
        return emit(action, arg, Mode.WOE, clazz, false)
    }

    fun <S : Any> emitWOO(action: String, arg: Any, clazz: Type): Observable<S> {
        return emit(action, arg, Mode.WOO, clazz, true)
    }

    fun <S : Any> emitWOO(action: String, arg: Any, clazz: Type, timeout: Boolean): Observable<S> {
        return emit(action, arg, Mode.WOO, clazz, timeout)
    }

    fun <S : Any> emitWOOL(action: String, arg: Any, clazz: Type): Observable<S> {
        return emit(action, arg, Mode.WOOL, clazz, true)
    }

    fun <S : Any> emitAsync(action: String, arg: Any, clazz: Type): Deferred<S> {
        return emitAsync(action, arg, Mode.ON, clazz, true)
    }

    /**
     * WOA skips the authentication gate, so it suits requests sent before isAuthenticated is set.
     */
    fun <S : Any> emitWOAAsync(action: String, arg: Any, clazz: Type): Deferred<S> {
        return emitAsync(action, arg, Mode.WOA, clazz, true)
    }

    fun <S : Any> emitWOEAsync(action: String, arg: Any, clazz: Type): Deferred<S> {
        return emitAsync(action, arg, Mode.WOE, clazz, false)
    }

    fun <S : Any> emitWOOAsync(action: String, arg: Any, clazz: Type): Deferred<S> {
        return emitAsync(action, arg, Mode.WOO, clazz, true)
    }

    fun <S : Any> emitWOOAsync(action: String, arg: Any, clazz: Type, timeout: Boolean): Deferred<S> {
        return emitAsync(action, arg, Mode.WOO, clazz, timeout)
    }

    fun <S : Any> emitWOOLAsync(action: String, arg: Any, clazz: Type): Deferred<S> {
        return emitAsync(action, arg, Mode.WOOL, clazz, true)
    }

    /**
     * Removes every listener for the event, both reply listeners and ones added through on().
     */
    fun off(action: String) {
        socket?.off(action)
    }

    fun connected(): Boolean {
        return status == Status.CONNECTED
    }

    fun id(): String? {
        return socket?.id()
    }

    fun off() {
        socket?.off()
    }

    /*
   * Disconnect socket
   */
    open fun disconnect() {
        // Marked DISCONNECTED, so a later emit makes checkConnectionAndRetry call socket.connect()
        // again.
        status = Status.DISCONNECTED
        socket?.disconnect()
    }

    /**
     * Call all requests in queue, should re-check whether requests are time-out?
     */
    fun callQueueRequest() {
        // Iterates over a copy so entries can be removed from queues during the loop; queued sends
        // get an empty Ack and no timeout.
        val hashMap: HashMap<String, Any> = HashMap(queues)
        for ((key, value) in hashMap) {
            socket?.emit(key, arrayOf(value), Ack { })
            queues.remove(key)
        }
    }

    /**
     * Clear current request queues
     */
    fun clearQueue() {
        queues.clear()
    }

    /**
     * A null action cancels every timer. If dispose throws, the entry stays in the map.
     */
    @Synchronized
    fun cancelTimer(action: String?) {
        val subscription = timers[action]
        if (subscription != null) {
            try {
                subscription.dispose()
                timers.remove(action)
            } catch (e: Throwable) {
            }
        } else if (action == null) {
            for (timerSub in timers.values) {
                timerSub.dispose()
            }
            timers.clear()
        }
    }

    companion object {
        /**
         * Gap in milliseconds that the last error must exceed after the disconnect before
         * onConnecting is called.
         */
        private const val mTimeToError = 25000L

        const val MAX_INIT = 10
    }
}
