/*
 * Pools event objects and routes them to listeners. obtain takes an Actor from a stack of up to 24
 * and gives it a fresh Record, and schedule queues it. flushPending then offers each queued Actor
 * to the registered listeners, newest first, releases its Record and returns it to the pool. The
 * pool, listener list and queue are static and shared by every caller.
 */
import java.util.Vector;

public final class Actor {

	private int typeId;
	private EventListener owner;
	private Record state;
	private Actor2 target;
	private static boolean pooling = true;
	private static Actor[] pool = new Actor[24];
	private static int poolSize = 0;
	private static Vector owners;
	private static Vector pending;

	private Actor(int typeId, EventListener owner) {
		this.typeId = typeId;
		this.owner = owner;
		this.state = Record.acquire();
	}

	public static void initVectors() {
		if (Actor.pending == null) {
			Actor.pending = new Vector();
		}
		if (Actor.owners == null) {
			Actor.owners = new Vector();
		}
	}

	/**
	 * A null int array is passed on to setValues, which ignores it, so the Record keeps its
	 * previous values; null strings behave the same.
	 */
	public final void applyData(int[] a, String[] b) {
		if (a != null) {
			this.state.setValues(a);
		} else {
			this.state.setValues(null);
		}
		this.state.setStrings(b);
	}

	public final int getTypeId() {
		return this.typeId;
	}

	public final EventListener getOwner() {
		return this.owner;
	}

	public final Record getState() {
		return this.state;
	}

	public final void setTarget(Actor2 t) {
		this.target = t;
	}

	public final Actor2 getTarget() {
		return this.target;
	}

	public static void initPool() {
		for (int i = 0; i < 24; i++) {
			Actor.pool[i] = new Actor(0, null);
		}
		Actor.poolSize = 24;
	}

	/**
	 * Pops the top of the stack: with poolSize 24 it takes pool[23] and leaves 23, and nulls the
	 * slot so the pool no longer references it. An empty pool falls back to a new Actor.
	 */
	public static Actor obtain(int typeId, EventListener owner) {
		if (Actor.pooling) {
			Actor a;
			if (Actor.poolSize > 0) {
				a = Actor.pool[Actor.poolSize - 1];
				Actor.pool[Actor.poolSize - 1] = null;
				Actor.poolSize--;
				a.typeId = typeId;
				a.owner = owner;
				a.state = Record.acquire();
			} else {
				a = new Actor(typeId, owner);
			}
			return a;
		}
		Actor a = new Actor(typeId, owner);
		return a;
	}

	static void register(EventListener filter) {
		if (Actor.owners == null) {
			Actor.owners = new Vector();
		}
		Actor.owners.addElement(filter);
	}

	static void unregister(EventListener filter) {
		if (Actor.owners != null) {
			Actor.owners.removeElement(filter);
		}
	}

	static void flushPending() {
		if (Actor.pending == null) {
			return;
		}
		while (!Actor.pending.isEmpty()) {
			// Listeners are asked from the last registered down, and the first whose test returns
			// true stops the search. The Actor is removed and recycled whether or not any listener
			// took it.
			int i = Actor.owners.size() - 1;
			Actor pendingActor = (Actor) Actor.pending.firstElement();
			while (i >= 0) {
				EventListener owner = (EventListener) Actor.owners.elementAt(i);
				if (owner.test(pendingActor)) {
					break;
				}
				i--;
			}
			Actor.pending.removeElement(pendingActor);
			if (Actor.pooling) {
				Actor a = pendingActor;
				if (pendingActor != null) {
					a.owner = null;
					Record.release(a.state);
					a.state = null;
					a.target = null;
					// Once 24 actors are pooled, further ones are left to the garbage collector.
					if (Actor.poolSize < 24) {
						Actor.pool[Actor.poolSize] = a;
						Actor.poolSize++;
					}
				}
			} else {
				Record.release(pendingActor.state);
				pendingActor.state = null;
			}
		}
		if (!Actor.pending.isEmpty()) {
			Actor.pending.removeAllElements();
		}
	}

	static EventListener lastOwner() {
		if (Actor.owners == null) {
			return null;
		}
		return (EventListener) Actor.owners.lastElement();
	}

	static void schedule(Actor a) {
		if (Actor.pending == null) {
			Actor.pending = new Vector();
		}
		Actor.pending.addElement(a);
	}
}
