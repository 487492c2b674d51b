/**
 * Background loop that, once sprites exist, builds a pending Renderer from sprite bank 2, then
 * steps the game state each pass until a transition is consumed.
 */
final class LoaderThread extends Thread
{
	public final void run()
	{
		SpriteBank layer;
		GameFlow.stopRequested = true;
		while(GameFlow.stopRequested)
		{
			if(GameFlow.pendingView == null && ResourceLoader.sprites != null)
			{
				ResourceLoader.preloadSprite(2);
				GameFlow.pendingView = new Renderer();
				if((layer = ResourceLoader.getSprite(2)) != null)
				{
					GameFlow.pendingView.setLayer(layer);
					GameFlow.pendingView.setPosition(120, 320);
					GameFlow.pendingView.setAction(0, -1);
				}
			}
			
			if(GameFlow.stopRequested)
			{
				GameFlow.runStateStep();
				if(GameFlow.consumeTransition())
				{
					// Clearing the flag ends the loop, and the thread drops its own GameFlow
					// reference.
					GameFlow.stopRequested = false;
					GameFlow.loaderThread = null;
					System.gc();
				}
				
				continue;
			}
			
			try
			{
				Thread.sleep(0L);
			} catch(final Exception ex) { }
		}
	}
}
