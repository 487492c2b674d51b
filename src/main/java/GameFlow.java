/**
 * Runs the game's screen state machine and its background loading. update() runs the old state's
 * exit phase (3), the new state's entry phase (0) and then a tick (1); paintOverlay() runs the
 * draw phase (2), checks key sequences and can show an FPS and memory readout. State 0 boots and
 * hands over to state 4, a loading screen that starts a separate thread. runStateStep() does the
 * loading work for transitionMode one step at a time and reports progress through volatile fields.
 * consumeTransition() moves to transitionTarget once that work is done. States 1 to 3 are menus
 * and the title, and state 5 is gameplay; fade, soft-key and clip settings are static state shared
 * by the whole flow.
 */
public final class GameFlow extends GameUtil {
  /**
   * Frames counted in the current FPS window; together with fpsWindowStart it gives fpsValue about
   * once per second.
   */
  private static int fpsFrameCount;
  private static long fpsWindowStart;
  private static int fpsValue;
  public static boolean syncPending;
  public static int lastFrameTime = 0;


  /**
   * Current state index; it changes only inside update(), after setNextState() has queued a new
   * value.
   */
  private static int state;
  private static int nextState;
  private static boolean hasNextState;
  private static boolean stateEntering;






  /**
   * Both counters restart at zero each time a state is entered.
   */
  private static int stateFrameCount;
  private static int stateElapsed;
  // Set whenever the loading state runs; handled once by the game state.
  private static boolean messagePending = false;

  static GameStage stage = new GameStage();

  static MenuScreen menu = new MenuScreen();

  private static long fadeStart = 0;
  private static long fadeDuration = 0;
  private static int fadeColor = 0x77000000;
  public static boolean fadeReverse = false;
  private static boolean fadeActive = false;
  public static Thread loaderThread;

  /**
   * These fields are volatile because the threads started here read and write them while the game
   * thread keeps running.
   */
  public static volatile boolean stopRequested = false;
  public static volatile Renderer pendingView;
  public static volatile boolean loadRequested = false;
  public static Thread worker;
  public static volatile int transitionMode;
  public static volatile int transitionTarget;
  /**
   * Loading progress: stepIndex counts the runStateStep() calls made for this transition, and
   * stepReady is set once it reaches stepTarget.
   */
  private static volatile int stepIndex;
  private static volatile int stepTarget;
  private static volatile boolean transitionPending;
  private static volatile boolean stepReady = false;
  /**
   * Text key shown on the loading screen, re-picked at random each time state 4 is entered.
   */
  private static int titleKey = 321;
  private static boolean initialized;
  /**
   * Running total across every loadAll() call; nothing shown here sets it back to zero, and
   * allLoaded() compares it with the type-one id count.
   */
  private static int loadedCount = 0;
  public static String loadStatus = "";

  /**
   * Each key sequence array is paired with an index that counts how many of its keys have been
   * matched in a row.
   */
  private static int[] keySeqA = new int[]{};
  private static int keySeqAIndex;
  private static int[] keySeqB = new int[]{};
  private static int keySeqBIndex;
  private static boolean cheatToggleB;
  private static int[] keySeqC = new int[]{};
  private static int keySeqCIndex;
  public static boolean cheatToggleC;
  private static int[] keySeqD = new int[]{};
  private static int keySeqDIndex;
  private static boolean showFps;
  private static int[] keySeqE = new int[]{};
  private static int keySeqEIndex;
  public static boolean cheatToggleE;
  private static int[] keySeqF = new int[]{};
  public static boolean cheatToggleF;
  private static int keySeqFIndex;
  private static int[] keySeqG = new int[]{};
  private static int keySeqGIndex;
  private static boolean autoSaveEnabled = true;
  /**
   * Text keys for the soft-key labels; a value of -1 means that label is not drawn.
   */
  private static int leftSoftLabelKey = -1;
  private static int rightSoftLabelKey = -1;
  private static boolean leftKeyHeld = false;
  private static boolean rightKeyHeld = false;
  public static boolean softKeysVisible = true;
  public static boolean barDirty = true;
  static PlayerActor player;
  public static boolean debugEnabled = false;
  private static boolean errorPending = false;
  /**
   * Chapter and slot passed to GameStage.loadChapter when a saved game is loaded; retryRound also
   * picks the gameplay music track.
   */
  public static int retryRound = 0;
  public static int retryMode = 1;
  public static int retryCount = 0;
  public static boolean refreshStatusBar = false;



  public static boolean musicOn = false;
  public static boolean firstRun = true;
  public static boolean stageReady = true;
  public static int pendingAction = 0;
  public static int brightnessLevel = 0;
  public static int volumeLevel = 1;

public GameFlow(Object key, Object param)
  {
    super(key, param);

    bindKey(false, 50, 8);
    bindKey(false, 52, 10);
    bindKey(false, 54, 12);
    bindKey(false, 56, 14);
    bindKey(false, 53, 11);

    // The machine starts in state 0 with an entry pending, so the first update() runs state 0's
    // phase 0.
    state = 0;
    nextState = -1;
    hasNextState = false;
    stateEntering = true;

    stateFrameCount = 0;
    stateElapsed = 0;
  }



  /**
   * The change is deferred until the next update(); a second call before then overwrites the first
   * target.
   */
  public static void setNextState(int stateIndex)
  {
    nextState = stateIndex;
    hasNextState = true;
  }

  /**
   * Phase 0 is entry, 1 is the per-frame tick, 2 is drawing and 3 is exit. State 2 is the only
   * state that handles phase 3.
   */
  private void runState(int phase)
  {
    switch (state) {
    case 0:
      switch (phase) {
      case 0:
        // Actor and record pools are set up once, at boot, before any other state runs.
        Actor.initVectors();
        Actor.register(stage);
        Actor.initPool();
        Record.initPool();
        break;
      case 1:
        // Boot goes straight to the loading screen in mode 0, which takes a single step, and then
        // continues to state 1.
        transitionMode = 0;
        transitionTarget = 1;
        setNextState(4);
        break;
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      break;
    case 1:
      switch (phase) {
      case 0:
        MenuScreen.switchMenu(55);
        menu.selectedIndex = 1;
        setSoftKeys(0, -1, true);
        break;
      case 1:
        menu.updateTick();
        Actor.flushPending();
        break;
      case 2:
        menu.paint();
        ScrollText.drawGlyphs(
          graphics, 
          ResourceLoader.getText(416), 
          6, 
          screenWidth >> 1, 
          30, 
          screenWidth, 
          30, 
          0, 
          3);

        drawSoftKeys();
      }
      break;
    case 2:
      switch (phase) {
      case 0:
        // Music starts only while syncPending is set.
        if (syncPending)
          SoundPlayer.playSound(0, -1);
        break;
      case 1:
        SoundPlayer.resumeSound();
        // Input 5 or 11 leaves the title screen for the main menu.
        if (isKeyDown(5) || isKeyDown(11))
          setNextState(3);
        break;
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        SpriteBank layer = ResourceLoader.getSprite(1);
        if (layer != null) {
          layer.setPalette(1);
          layer.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
          // The blinking frame shows when frameCount % 16 is between 9 and 15, so 7 of every 16
          // frames.
          if (frameCount % 16 > 8)
            layer.drawFrame(graphics, 2, 120, 160, 0, 0, 0);
        }
        break;
      case 3:
        // On exit, sprite 1 is dropped and loaded again with different load arguments.
        ResourceLoader.unloadSprite(1);
        ResourceLoader.loadSprite(1, 1, true, true);
      }
      break;
    case 3:
      switch (phase) {
      case 0:
        MenuScreen.switchMenu(0);
        // The second menu item is disabled on a first run and preselected otherwise.
        MenuScreen.setItemEnabled(1, !firstRun);
        if (!firstRun)
          menu.selectedIndex = 1;
        setSoftKeys(0, -1, true);
        if (syncPending) {
          SoundPlayer.playSound(0, -1);
        }
        // The worker thread is created only once; later visits to the menu only set loadRequested
        // again.
        loadRequested = true;
        if (worker == null)
        {
          worker = new BackgroundLoader();
          worker.start();
        }
        break;
      case 1:
        SoundPlayer.resumeSound();
        menu.updateTick();
        Actor.flushPending();
        break;
      case 2:
        menu.paint();
        DialogScreen.releaseAll();
        drawSoftKeys();
      }

      break;
    case 4:
      switch (phase) {
      case 0:
        // Entry resets loading progress. Modes 0 to 3 map to 1, 4, 2 and 5 steps; any other mode
        // keeps the previous stepTarget.
        SoundPlayer.stopSound();
        stepReady = false;
        transitionPending = true;
        stepIndex = 0;
        switch (transitionMode) {
        case 0:
          stepTarget = 1;
          break;
        case 1:
          stepTarget = 4;
          break;
        case 2:
          stepTarget = 2;
          break;
        case 3:
          stepTarget = 5;
        }

        titleKey = randomInt(725, 738);
        // The loader thread is started once and reused for every later loading screen.
        if (loaderThread == null)
        {
          loaderThread = new LoaderThread();
          loaderThread.start();
        }
        break;
      case 1:
        break;
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Only modes 2 and 3 show the randomly chosen tip text.
        if ((transitionMode != 0) && (transitionMode != 1)) {
          String text = ResourceLoader.getText(titleKey);
          int cx = screenWidth >> 1;
          int cy = screenHeight >> 1;
          int maxWidth = screenWidth - 40;
          int maxHeight = (screenWidth >> 1) + 40;
          if ((text != null) && (transitionMode != 1))
          {
            ScrollText.drawGlyphs(
              graphics, 
              text, 
              6, 
              cx, 
              cy, 
              maxWidth, 
              maxHeight, 
              0, 
              3);
          }
        }

        if (pendingView != null) {
          pendingView.update(frameTime);
          pendingView.draw();
        }
      }

      // This is set on every call made while in state 4, so state 5 sees it on its first call,
      // which is its entry phase, then saves and shows the message once.
      messagePending = true;
      break;
    case 5:
      switch (phase) {
      case 0:
        // Sets the gameplay soft-key labels and marks the bar to be redrawn.
        setSoftKeys(25, 24, true);

        if (stage != null) {
          stage.loadOverlay();
        }
        // A pending sequence id is played once and then cleared, so re-entering the state does not
        // replay it.
        if (GameStage.tempCounter > 0) {
          ScriptPlayer.playSequence(
            ScriptPlayer.findSequence(GameStage.tempCounter));
          GameStage.tempCounter = 0;
        }
        TaskManager.refreshSchedule();
        if (syncPending) {
          // The music track follows the loaded chapter, e.g. retryRound 2 plays track 3.
          SoundPlayer.playSound(1 + retryRound, -1);
        }
        Creature.initPool();
        EffectActor.initPool();
        ItemActor.initPool();
        barDirty = true;
        Hud.status_redraw = true;
        break;
      case 1:
        lastFrameTime = frameTime;
        SoundPlayer.resumeSound();
        GameStage.showNextDialog();
        stage.updateFrame();

        new StringBuffer().append("sdup:").append(0).append("/scup:").append(0);

        menu.updateTick();
        Actor.flushPending();

        new StringBuffer().append("").append(0).append("/mpup:").append(0);

        // Script sequences pause while a dialog screen is open, but the camera keeps updating.
        if (!DialogScreen.hasActiveScreen()) {
          ScriptPlayer.updateSequence();
        }
        ScriptPlayer.updateCamera();

        new StringBuffer().append("").append(0).append("/cmup:").append(0);

        break;
      case 2:
        // Gameplay is not painted on a frame where a state change is already queued.
        if (!hasNextState) {
          // The bar clip is used only when neither the menu nor a valid panel is on screen.
          setClipForBar(!menu.visible && !stage.currentPanel().isValidPanel());
          MapLoader.draw();
          // The fade is drawn after the map but before the stage and menu, so it darkens only the
          // map layer.
          drawFade();
          stage.paint();
          menu.paint();
          ScriptPlayer.drawSequenceOverlay();

          new StringBuffer().append("").append(0).append("").append(0);

          // Soft keys are hidden while a script sequence plays.
          if (!ScriptPlayer.isPlaying())
          {
            drawSoftKeys();

            new StringBuffer().append("").append(0).append("").append(0);
          }

        }

        break;
      }

      // The message block runs after the phase switch, so it fires in whichever phase first sees
      // the flag.
      if (messagePending) {
        ScriptPlayer.saveGame();
        if (player != null) {
          player.showMessage(
            new StringBuffer().append("").append(ResourceLoader.getText(808)).toString(), 
            0);
        }
        messagePending = false;
      }



      break;
    default:
      new StringBuffer().append("State [").append(state).append("] is undefined.");
      break;
    case 7:
    }
  }

  /**
   * Re-applies the gameplay clip using the same condition as state 5's draw phase.
   */
  public static final void refreshBar() {
    setClipForBar(!menu.visible && !stage.currentPanel().isValidPanel());
  }

  /**
   * With bw 20, bh 30 and a height of 320, a visible bar gives y 20 and height 270. A hidden bar
   * gives 290, or 320 while the menu is paging.
   */
  private static void setClipForBar(boolean barVisible)
  {
    int x = 0;
    int y = barVisible ? Hud.bw : 0;
    int width = screenWidth;
    int height = screenHeight - Hud.bh - (barVisible ? Hud.bw : 0);
    if ((!barVisible) && (menu.paging))
      height += Hud.bh;
    graphics.setClip(x, y, width, height);
  }

  /**
   * The duration is measured against gameTime from this call; reverse is stored for readers
   * outside this method.
   */
  public static void startFade(int duration, int color, boolean reverse) {
    fadeStart = gameTime;
    fadeDuration = duration;
    fadeColor = color;
    fadeReverse = reverse;
    fadeActive = true;
  }

  public static void clearFade() {
    fadeDuration = 0L;
    fadeStart = 0L;
    fadeReverse = false;
    fadeActive = false;
  }

  public static boolean isFadeActive() {
    return fadeActive;
  }

  /**
   * An opaque color (top byte 0xFF) uses a plain fill, and any other alpha uses the alpha fill.
   * The end check runs after drawing, so the last frame is still shaded, e.g. start 1000 and
   * duration 500 clear at gameTime 1501. A negative duration never expires.
   */
  public static void drawFade() {
    if (fadeDuration != 0L) {
      fadeActive = true;
      if ((fadeColor & 0xFF000000) == -16777216) {
        int rgb = fadeColor & 0xFFFFFF;
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
      } else {
        setAlphaColor(fadeColor);
        fillAlphaRect(graphics, 0, 0, 240, 320);
      }
    } else {
      fadeActive = false;
    }
    if ((fadeDuration > 0L) && (gameTime - fadeStart > fadeDuration)) {
      fadeDuration = 0L;
    }
  }

  /**
   * With 8 type-one ids, this is true once loadedCount reaches 8, counted over all loadAll()
   * calls.
   */
  public static boolean allLoaded() {
    java.util.Vector vector = ScriptPlayer.getTypeOneIds();
    if (loadedCount >= vector.size())
    {
      return true;
    }
    return false;
  }

  /**
   * Fires at most once per transition, because it clears transitionPending and sets
   * transitionTarget to -1.
   */
  public static boolean consumeTransition() {
    if ((transitionPending) && (stepReady))
    {
      setNextState(transitionTarget);
      transitionPending = false;
      transitionTarget = -1;
      return true;
    }
    return false;
  }

  /**
   * Interruptions and other exceptions are swallowed, so the caller simply carries on early.
   */
  public static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Mode 3 runs five loading steps (stepIndex 0 to 4) before state 5 is entered with this chapter
   * and slot.
   */
  public static void startLoadGame(int chapter, int slot) {
    transitionMode = 3;
    transitionTarget = 5;
    setNextState(4);
    retryRound = chapter;
    retryMode = slot;
  }

  /**
   * Sprite 1 is fully loaded only in mode 1, and every other id is preloaded. The 2 ms pause
   * between ids gives the game thread time to run.
   */
  private static void loadStage()
  {
    java.util.Vector ids = ScriptPlayer.getTypeThreeIds();
    for (java.util.Enumeration en = ids.elements(); en.hasMoreElements(); ) {
      int spriteId = ((Integer)en.nextElement()).intValue();
      if ((spriteId == 1) && (transitionMode == 1)) {
        ResourceLoader.loadSprite(spriteId, 2, true, true);
      }
      else {
        ResourceLoader.preloadSprite(spriteId);
      }

      sleep(2);
    }
  }

  /**
   * Unloads every type-three sprite and unregisters the menu from Actor.
   */
  private static void unloadAll() {
    java.util.Vector ids = ScriptPlayer.getTypeThreeIds();
    for (java.util.Enumeration en = ids.elements(); en.hasMoreElements(); ) {
      int spriteId = ((Integer)en.nextElement()).intValue();
      ResourceLoader.unloadSprite(spriteId);
    }
    Actor.unregister(menu);
  }

  /**
   * A failed load is printed and swallowed, so the loading steps still finish and the transition
   * proceeds.
   */
  private static void loadSave() {
    try {
      GameStage.loadChapter(retryRound, retryMode);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Drops the player and its cache before clearing the camera, sequences and sprites, then starts
   * a new usedCharacterIds list.
   */
  private static void resetWorld() {
    stage.reset();
    if (player != null) {
      player.target = null;
      PlayerActor.clearCache();
      player = null;
    }
    ScriptPlayer.clearCameraTarget();
    ScriptPlayer.clearSequences();
    MapLoader.releaseSprites();
    unloadCached();
    ScriptPlayer.usedCharacterIds = new java.util.Vector();
  }

  /**
   * Unloads every cached sprite except the type-one ids, which stay resident between stages.
   */
  private static void unloadCached() {
    java.util.Hashtable cache = ResourceLoader.sprTable;
    for (java.util.Enumeration en = cache.keys(); en.hasMoreElements(); ) {
      Integer id = (Integer)en.nextElement();
      int spriteId = id.intValue();
      if (!ScriptPlayer.isTypeOne(spriteId))
        ResourceLoader.unloadSprite(spriteId);
    }
  }

  /**
   * Preloads every id in usedCharacterIds, pausing 20 ms between them.
   */
  private static void unloadPending() {
    java.util.Vector pending = ScriptPlayer.usedCharacterIds;
    for (java.util.Enumeration en = pending.elements(); en.hasMoreElements(); ) {
      int spriteId = ((Integer)en.nextElement()).intValue();
      ResourceLoader.preloadSprite(spriteId);
      sleep(20);
    }
  }

  /**
   * With loadSkills set, it stops once half the ids are done, e.g. 10 ids stop after 5. With one
   * id, half is 0, which count never equals, so all ids load. loadedCount grows even on a partial
   * run.
   */
  public static void loadAll(boolean loadSkills)
  {
    java.util.Vector ids = ScriptPlayer.getTypeOneIds();
    int count = 0;
    for (java.util.Enumeration en = ids.elements(); en.hasMoreElements(); ) {
      int spriteId = ((Integer)en.nextElement()).intValue();
      ResourceLoader.preloadSprite(spriteId);
      count++;
      loadedCount += 1;
      // Optionally stop after the first half
      if ((loadSkills) && (count == ids.size() >> 1)) {
        new StringBuffer().append("").append(count).append("").append(ids.size());

        break;
      }
      sleep(2);
    }
  }

  /**
   * Sound is paused before the base class handles the pause.
   */
  public final void onPause() {
    SoundPlayer.pauseSound();
    super.onPause();
  }

  /**
   * While the game is running, each resume schedules an actor of type 150. If openBrowser() was
   * used, its result is handled once. Focus index 1 pays 20000 on success and does nothing on
   * failure; any other index pays 100000 with hint 806, or shows hint 807 on failure.
   */
  public final void onResume() {
    if (GameUtil.running)
    {
      Actor obj = Actor.obtain(150, null);
      Actor.schedule(obj);
      if (errorPending) {
        errorPending = false;
        int id = PaymentForm.getFocusIndex();
        if (id == 1) {
          if (Options.wasSuccessful()) {
            player.addMoney(20000);
            showStatusMessage();
          }
        }
        else if (Options.wasSuccessful()) {
          player.addMoney(100000);
          showStatusMessage();

          GameStage.showHint(3, 806, 1500);
        }
        else {
          GameStage.showHint(3, 807, 1500);
        }
      }
    }
    super.onResume();
  }

  /**
   * The full screen is cleared and clipped before the state draws. Each key sequence advances on a
   * matching key, resets on any other key and is left as it is when no key is pressed (-1).
   * Completing a sequence skips the checks after it this frame.
   */
  final void paintOverlay()
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    runState(2);

    int key = getKeyPressed();

    // Key sequence checks; a completed sequence skips the remaining ones this frame
    checkSequences: {
      // This sequence is checked only on the main menu (state 3); sequence D is checked in every
      // state, and the rest only during gameplay.
      if ((state == 3) && (keySeqAIndex < keySeqA.length && key == keySeqA[keySeqAIndex])) {
        keySeqAIndex += 1;
        if (keySeqAIndex == keySeqA.length) {
          keySeqAIndex = 0;
          break checkSequences;
        }
      }
      else if (key != -1) {
        keySeqAIndex = 0;
      }

      if ((state == 5) && (keySeqBIndex < keySeqB.length && key == keySeqB[keySeqBIndex])) {
        keySeqBIndex += 1;
        if (keySeqBIndex == keySeqB.length) {
          keySeqBIndex = 0;
          cheatToggleB = (!cheatToggleB);
          break checkSequences;
        }
      } else if (key != -1) {
        keySeqBIndex = 0;
      }

      if ((state == 5) && (keySeqCIndex < keySeqC.length && key == keySeqC[keySeqCIndex])) {
        keySeqCIndex += 1;
        if (keySeqCIndex == keySeqC.length) {
          keySeqCIndex = 0;
          cheatToggleC = (!cheatToggleC);
          break checkSequences;
        }
      } else if (key != -1) {
        keySeqCIndex = 0;
      }

      if ((state == 5) && (keySeqGIndex < keySeqG.length && key == keySeqG[keySeqGIndex])) {
        new StringBuffer().append(key).append("");
        keySeqGIndex += 1;
        if (keySeqGIndex == keySeqG.length) {
          PlayerActor.money = 99999999;
          keySeqGIndex = 0;
          break checkSequences;
        }
      } else if (key != -1) {
        keySeqGIndex = 0;
      }

      if (keySeqDIndex < keySeqD.length && key == keySeqD[keySeqDIndex]) {
        keySeqDIndex += 1;
        if (keySeqDIndex == keySeqD.length) {
          keySeqDIndex = 0;
          showFps = (!showFps);
          break checkSequences;
        }
      } else if (key != -1) {
        keySeqDIndex = 0;
      }

      if ((state == 5) && (keySeqEIndex < keySeqE.length && key == keySeqE[keySeqEIndex])) {
        keySeqEIndex += 1;
        if (keySeqEIndex == keySeqE.length) {
          cheatToggleE = (!cheatToggleE);
          keySeqEIndex = 0;
          break checkSequences;
        }
      } else if (key != -1) {
        keySeqEIndex = 0;
      }

      if ((state == 5) && (keySeqFIndex < keySeqF.length && key == keySeqF[keySeqFIndex])) {
        keySeqFIndex += 1;
        if (keySeqFIndex == keySeqF.length) {
          keySeqFIndex = 0;
          cheatToggleF = (!cheatToggleF);
        }
      } else if (key != -1) {
        keySeqFIndex = 0;
      }
    }

    // Over a window of more than one second, 45 frames in 1500 ms give 1000 * 45 / 1500 = 30.
    if (showFps) {
      fpsFrameCount += 1;
      long now = gameTime;
      if (now - fpsWindowStart > 1000L) {
        fpsValue = 1000 * fpsFrameCount / (int)(now - fpsWindowStart);

        fpsFrameCount = 0;
        fpsWindowStart = now;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, screenWidth, 80);
      graphics.setColor(16711680);

      drawText(
        new StringBuffer().append("FPS = ").append(fpsValue).toString(), 
        0, 
        5, 
        20);

      // Memory is shown in kilobytes as free/total.
      long total = Runtime.getRuntime().totalMemory() / 1024L;
      long free = Runtime.getRuntime().freeMemory() / 1024L;

      drawText(
        new StringBuffer().append("").append(free).append("/").append(total).toString(), 
        235, 
        5, 
        24);

      drawText(
        new StringBuffer().append("load: ").append(loadStatus).toString(), 
        235, 
        25, 
        24);
    }
  }

  /**
   * The exit phase runs while state still holds the old value, and only then is the new state
   * installed. A change queued during this frame's tick takes effect on the next update().
   */
  public final void update()
  {
    if (hasNextState) {
      runState(3);
      hasNextState = false;
      stateEntering = true;
      state = nextState;
      nextState = -1;
    }
    if (stateEntering) {
      stateEntering = false;
      stateFrameCount = 0;
      stateElapsed = 0;
      runState(0);
    }
    runState(1);
    stateFrameCount += 1;
    stateElapsed += frameTime;
  }

  public static void setAutoSave(boolean enabled) {
    autoSaveEnabled = enabled;
  }

  /**
   * The game is saved first; hint 775 shows on success and 777 on failure. A player's
   * suppressStatus flag hides just one hint and is then cleared.
   */
  public static void showStatusMessage()
  {
    int key = 777;
    if (ScriptPlayer.saveGame()) {
      key = 775;
    }
    if (player != null) {
      if (!player.suppressStatus) {
        GameStage.showHint(3, key, 1000);
      }
      player.suppressStatus = false;
    } else {
      GameStage.showHint(3, key, 1000);
    }
  }

  /**
   * During gameplay with a status bar, the bar and labels are redrawn only after barDirty is set.
   * In other states they are drawn every frame.
   */
  private static void drawSoftKeys() {
    if ((Hud.bh > 0) && (state == 5)) {
      if (!barDirty) {
        return;
      }
      barDirty = false;
      if (!menu.paging) {
        graphics.setClip(0, screenHeight - Hud.bh, screenWidth, Hud.bh);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - Hud.bh, screenWidth, Hud.bh);
      }
    }
    if (!softKeysVisible) {
      return;
    }

    if (isKeyDown(18)) {
      leftKeyHeld = true;
    } else {
      leftKeyHeld = false;
    }
    if (isKeyDown(19)) {
      rightKeyHeld = true;
    } else {
      rightKeyHeld = false;
    }
    int leftColor = 15;
    if (leftKeyHeld) {
      leftColor = 1;
    }
    // When a status bar exists, the left label always uses color 7, even while its key is held.
    if (Hud.bh > 0) {
      leftColor = 7;
    }
    if (leftSoftLabelKey != -1) {
      ScrollText.drawTextWithFont(
        graphics, 
        ResourceLoader.getText(leftSoftLabelKey), 
        leftColor, 
        8, 
        301, 
        20);
    }
    int rightColor = 15;
    if (rightKeyHeld) {
      rightColor = 1;
    }
    if (rightSoftLabelKey != -1)
      ScrollText.drawTextWithFont(
        graphics, 
        ResourceLoader.getText(rightSoftLabelKey), 
        rightColor, 
        205, 
        301, 
        20);
  }

  /**
   * Either label key can be -1 to hide that label; the bar is marked dirty so the next draw
   * repaints it.
   */
  public static void setSoftKeys(int left, int right, boolean visible)
  {
    softKeysVisible = true;
    leftSoftLabelKey = left;
    rightSoftLabelKey = right;
    barDirty = true;
    barDirty = true;
  }

  /**
   * errorPending makes the next onResume() check the outcome of the browser visit.
   */
  public static void openBrowser(int urlIndex) {
    errorPending = true;
    Browser.open(JMIDlet.instance, urlIndex);
  }

  /**
   * The level is clamped to 0 to 7, e.g. 9 becomes 7 and -2 becomes 0, and then the game is saved.
   */
  public static void setVolumeLevel(int level) {
    volumeLevel = level;
    if (level > 7) {
      volumeLevel = 7;
    }
    else if (volumeLevel < 0) {
      volumeLevel = 0;
    }
    showStatusMessage();
  }

  /**
   * Only the upper bound of 2 is applied; negative values are stored as given.
   */
  public static void setBrightness(int level) {
    brightnessLevel = level;
    if (level > 2) {
      brightnessLevel = 2;
    }
    showStatusMessage();
  }

  public static void resetRetry() {
    retryRound = 0;
    retryCount = 0;
    retryMode = 1;
  }

  /**
   * Each call does the work for the current stepIndex, then advances it until it reaches
   * stepTarget and sets stepReady. For example, mode 3 runs steps 0 to 4 and is ready after the
   * fifth call. Steps with no case, such as mode 1's steps 0 and 1, only sleep.
   */
  static void runStateStep()
  {
    switch (transitionMode) {
    case 0:
      // The initialized flag keeps a second boot transition from loading the data tables again.
      if (!initialized) {
        initialized = true;
        ScrollText.showMessage("/jy.png");
        System.gc();
        sleep(100);
        ResourceLoader.loadTexts();
        ResourceLoader2.loadIni("/all.ini");
        DoorActor.loadDoorTable();
        // Each LISTDOOR entry under key "i" is parsed into an int array and stored under Integer
        // i; the section is then released.
        if (InteractionActor.interactTable == null) {
          InteractionActor.interactTable = new java.util.Hashtable();
          ResourceLoader2 loader = ResourceLoader2.getInstance();
          java.util.Hashtable section = loader.getTable("LISTDOOR");
          int sectionSize = section.size();
          for (int i = 0; i < sectionSize; i++) {
            Integer index = new Integer(i);
            String value = (String)section.get(String.valueOf(i));

            int[] triggerIds = 
              ResourceLoader2.parseInts(value, 0, ",", 1);
            InteractionActor.interactTable.put(index, triggerIds);
          }
          loader.release("LISTDOOR");
        }
        sleep(1);
        MenuItem.loadItemTable();
        MenuScreen.loadMenuTable();
        sleep(1);
        ResourceLoader.loadSpriteTable();
        SoundPlayer.loadSoundTable();
        sleep(1);
        Creature.loadSkills();
        EffectActor.loadEffectTable();
        Monster.loadMonsterTable();
        TaskActor.loadTasks();
        sleep(1);
        ItemActor.loadItems();
        ItemActor.loadTransmutes();
        ItemActor.loadBoxes();
        PlayerActor.loadPlayer();
        sleep(1);
        SpriteEntry.loadBuffers();
        PanelView.loadPanels();
        PanelView.loadStyles();
        sleep(1);
        TaskManager.loadTasks();
        Hud.loadLayout();
        ShopTable.loadShopTable();
        DialogScreen.loadPopTable();
        DialogScreen.loadTalkerTable();
        PlayerActor.initPlayer();
        // Shared ini data is freed only after every table has been read from it.
        ResourceLoader2.freeAll();
        System.gc();
        sleep(1);
        ResourceLoader.preloadSprite(4);
        System.gc();
      }
      break;
    case 1:
      switch (stepIndex) {
      case 2:
        // Game records load at most once, because the flag is cleared; later mode 1 or 3 loads
        // skip this step.
        if (autoSaveEnabled) {
          ScriptPlayer.loadGameRecords();
          autoSaveEnabled = false;
        }
        break;
      case 3:
        ScriptPlayer.loadActorLists();
        loadStage();
        loadAll(true);
      }

      sleep(1);
      break;
    case 2:
      switch (stepIndex) {
      case 0:
        GameStage.clearObjects();
        ItemActor.clearAll();
        Hud.reset();
        stage.reset();

        // The player is disposed and cleared here, so resetWorld() later finds it already null.
        player.dispose();
        player.target = null;
        player = null;
        resetWorld();
        TaskManager.resetTasks();
        MapLoader.tiles = null;
        MapLoader.entities = null;
        break;
      case 1:
        loadStage();
      }

      break;
    case 3:
      switch (stepIndex) {
      case 0:
        GameStage.clearObjects();
        unloadAll();
        break;
      case 1:
        ItemActor.clearAll();
        resetWorld();
        break;
      case 3:
        System.gc();
        if (autoSaveEnabled) {
          ScriptPlayer.loadGameRecords();
          autoSaveEnabled = false;
        }
        unloadCached();
        TaskManager.loadState();
        System.gc();
        sleep(1);
        loadSave();
        break;
      case 4:
        unloadPending();
        GameStage.updateAll();
        ScriptPlayer.resetCamera();
      }
      sleep(2);
    }

    // Once stepReady is set, stepIndex stops advancing until the next loading entry resets it.
    if ((!stepReady) && (++stepIndex >= stepTarget))
      stepReady = true;
  }

  /**
   * syncPending starts false, so music stays off until something sets it.
   */
  static
  {
    new java.util.Vector();
    syncPending = false;
  }
}
