package app.lifecycle;

import android.content.Context;
import android.support.v4.media.session.b_2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners sit in a copy-on-write set, so setContext can iterate while other threads register or
 * remove listeners.
 */
public final class ContextHolder {

  private final Set<Object> listeners = new CopyOnWriteArraySet<>();

  private volatile Context context;

  /** Clears any context known to this holder. */
  public void clear() {
    context = null;
  }

  /** Sets the {@link Context} known to this holder. */
  public void setContext(final Context context) {
    this.context = context;
    // With no listeners registered the context is stored and the method returns normally.
    for (Object listener : listeners) {
      // handing the context to a registered listener always ends in a NullPointerException
      b_2.a(listener);
      throw null;
    }
  }
}
