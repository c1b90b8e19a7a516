/*
 * Runs cleanup after a tracked object is garbage collected. Each Disposer is a phantom reference,
 * and queued ones are disposed whenever a new Disposer is constructed.
 */
package ca.fentatec.jdryad.resource;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

public abstract class Disposer<T> extends PhantomReference<Object> {
	
	/**
	 * Strong references here keep each registered Disposer alive until the queue delivers it.
	 */
	private static final HashSet<Disposer<?>> disposers  = new HashSet<Disposer<?>>();
	private static final ReferenceQueue<Object> disposables = new ReferenceQueue<Object>();
	
	public Disposer(T disposee) {
		super(disposee, disposables);
		handleDisposals();
	}
	
	public static synchronized void registerDisposer(Disposer<?> d) {
		disposers.add(d);
	}
	
	public static  synchronized void handleDisposals() {
		for(Disposer<?> d = (Disposer<?>)disposables.poll(); d != null; d = (Disposer<?>)disposables.poll()) {
			d.dispose();
			disposers.remove(d);
		}
	}
	
	public abstract void dispose();
}
