/**
 * Actor with no behaviour of its own beyond Actor2's defaults.
 */
public class DefaultActor extends Actor2 {
}
