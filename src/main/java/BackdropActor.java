/**
 * Builds backdrop actors from an int array, links each into stage list 0 and sets up its
 * attributes. initBounds then measures a bounding box from the renderer's current layer and
 * action.
 */
public class BackdropActor extends Actor2 {

	public static Actor2 createBackdrop(int kind, int index, int[] data) {
		final Actor2 backdrop;
		(backdrop = new BackdropActor()).initFromArray(3, data);
		GameStage.linkObject(backdrop, 0);
        backdrop.initAttributes();
        return backdrop;
    }
	
	final void initBounds() {
		int[] box = null;
		if (renderer != null && renderer.layer != null && renderer.getAction() >= 0) {
			box = new int[4];
			int frame = renderer.getFrame();
			int frameCount = renderer.getAction();
			
			// Type 0 passes fixed arguments 1 and 0 to fillBounds instead of the renderer's
			// current action and frame.
			if (type == 0) {
				frameCount = 1;
				frame = 0;
			}
			renderer.layer.fillBounds(frameCount, frame, 0, box, 0, true);
		}
		
		// Bounds stay null when there is no renderer or layer, or the action is negative.
		bounds = box;
	}

	
}
