// Stand-in for the courier MQTT library over Paho: a message source as an RxJava2 Observable.
package com.gojek.courier.streamadapter.rxjava2

import io.reactivex.Observable

class RxJava2StreamAdapterFactory {
    // register starts delivering to emit and returns what stops it, run on dispose
    fun <T : Any> adapt(register: (emit: (T) -> Unit) -> () -> Unit): Observable<T> =
        Observable.create { e -> val stop = register { e.onNext(it) }; e.setCancellable { stop() } }
}
