public interface TaskFilter {

    public boolean test(Actor actor);
}
