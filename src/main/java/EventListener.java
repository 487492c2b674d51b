/**
 * Declares one boolean check that callers apply to an Actor.
 */
public interface EventListener {

    public boolean test(Actor actor);
}
