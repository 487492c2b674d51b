final class GameLoop extends Thread
{
	public final void run()
	{
		Layer layer;
		Game.stopRequested = true;
		while(Game.stopRequested)
		{
			if(Game.pendingView == null && SpriteStore.sprites != null)
			{
				SpriteStore.preloadSprite(2);
				Game.pendingView = new GameCanvas();
				if((layer = SpriteStore.getSprite(2)) != null)
				{
					Game.pendingView.setLayer(layer);
					Game.pendingView.setPosition(120, 320);
					Game.pendingView.setOffset(0, -1);
				}
			}
			
			if(Game.stopRequested)
			{
				Game.runStateStep();
				if(Game.consumeTransition())
				{
					Game.stopRequested = false;
					Game.loaderThread = null;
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
