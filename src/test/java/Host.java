import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as its start command does, and plays keys
 * into its Screen as a player would. Each test class runs in a JVM of its own.
 */
public class Host
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, NUM5 = '5', NUM9 = '9';

  /** Starts the game and answers the music question with the given key. */
  public static void start(int musicAnswer) {
    Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
    waitForScreen("askMusicSetting");
    press(musicAnswer);
    waitFor("the title menu to poll", new Condition() {
      public boolean met() {
        return inScreen("runTitleMenu") && inScreen("limitFrameRate");
      }
    });
  }

  /**
   * Starts the host with a MIDlet that runs nothing, builds GameCore and reads the data files as
   * the game thread does, so a test can drive screens and rules itself.
   */
  public static void startIdle() {
    Headless.main(new String[] { "--appclassloader", "system", "IdleMIDlet" });
    waitFor("the host", new Condition() {
      public boolean met() {
        return IdleMIDlet.started;
      }
    });
    call(GameCore.getInstance(), "loadDataFiles");
    GameScreens.initLayout();
  }

  /** Runs body on a thread of its own, as the game thread would, while the test presses keys. */
  public static Thread play(Runnable body) {
    Thread thread = new Thread(body);
    thread.start();
    pause(300);
    return thread;
  }

  /** Waits for a thread started by play to end. */
  public static void finish(Thread thread) {
    waitFor("the screen to close", ended(thread));
  }

  public static Condition ended(final Thread thread) {
    return new Condition() {
      public boolean met() {
        return !thread.isAlive();
      }
    };
  }

  /** True if the game thread, or a thread started by play, is inside method name of GameScreens or another class. */
  public static boolean inScreen(String name) {
    java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
    while (it.hasNext()) {
      StackTraceElement[] frames = (StackTraceElement[]) it.next();
      for (int i = 0; i < frames.length; i++) {
        if (frames[i].getMethodName().equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /** True if the game thread walks the scene with no screen or battle open over it. */
  public static boolean idleInScene() {
    java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
    while (it.hasNext()) {
      String trace = java.util.Arrays.asList((Object[]) it.next()).toString();
      if (trace.indexOf("BattleScene.update") >= 0) {
        return trace.indexOf("GameScreens.") < 0 && trace.indexOf("BattleField.") < 0;
      }
    }
    return false;
  }

  /** Presses FIRE through the screens of an event until the leader walks again. */
  public static void settle() {
    settle(FIRE);
  }

  /** Presses key through the screens of an event until the leader walks again. */
  public static void settle(int key) {
    pause(300);
    pressUntil("the scene to come back", key, new Condition() {
      public boolean met() {
        return idleInScene();
      }
    });
  }

  /** Presses key until done is met, failing with what was awaited after 60 s. */
  public static void pressUntil(String what, int key, Condition done) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out pressing for " + what);
      }
      press(key);
    }
  }

  /** Starts a new game from the title menu and waits for the leader to walk in scene 34. */
  public static void newGame() {
    press(FIRE);
    settle();
  }

  /** Answers yes to a question, then closes the one message that follows. */
  public static void answerYes() {
    waitForScreen("showTextChoice");
    press(LEFT_SOFT);
    waitForScreen("showMessage");
    press(FIRE);
  }

  public static void waitForScreen(final String name) {
    waitFor(name, new Condition() {
      public boolean met() {
        return inScreen(name);
      }
    });
  }

  /**
   * Presses and releases key between two frames, as a player does: a press that comes while a
   * frame is handled, after its poll, is dropped by the frame's clear.
   */
  public static void press(int keyCode) {
    betweenFrames();
    GameCore.display.keyPressed(keyCode);
    pause(120);
    GameCore.display.keyReleased(keyCode);
    pause(180);
  }

  /**
   * Waits up to 1 s for a thread to wait out the rest of a frame, after its clear: asleep in
   * limitFrameRate, in the waitMillis of GameCore's waits (which clear right after their poll),
   * or just come into the waitMillis of a screen that draws between its poll and its clear.
   */
  private static void betweenFrames() {
    long end = System.currentTimeMillis() + 1000;
    boolean waited = true;
    while (System.currentTimeMillis() < end) {
      boolean waiting = false;
      java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator();
      while (it.hasNext()) {
        java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
        StackTraceElement[] frames = (StackTraceElement[]) entry.getValue();
        for (int i = 0; i + 1 < frames.length && i < 2; i++) {
          String name = frames[i].getMethodName();
          // The sleep is checked again now, since the stacks were read a moment ago.
          if (name.equals("limitFrameRate") && ((Thread) entry.getKey()).getState() == Thread.State.TIMED_WAITING) {
            return;
          }
          if (name.equals("waitMillis")) {
            if (!waited || frames[i + 1].getMethodName().startsWith("waitFor")) {
              return;
            }
            waiting = true;
          }
        }
      }
      waited = waiting;
    }
  }

  public static void press(int keyCode, int times) {
    for (int i = 0; i < times; i++) {
      press(keyCode);
    }
  }

  public static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public interface Condition {
    boolean met();
  }

  /** Waits up to 30 s for a condition, failing with what was awaited. */
  public static void waitFor(String what, Condition condition) {
    waitFor(what, 30000, condition);
  }

  public static void waitFor(String what, long ms, Condition condition) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.met()) {
      if (System.currentTimeMillis() > end) {
        java.util.Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
          java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
          String trace = java.util.Arrays.asList((Object[]) entry.getValue()).toString();
          if (trace.indexOf("GameScreens") >= 0 || trace.indexOf("BattleField") >= 0) {
            System.err.println(entry.getKey() + ": " + trace);
          }
        }
        throw new AssertionError("timed out waiting for " + what);
      }
      pause(50);
    }
  }

  /** GameCore's private state: 1 is the title menu, 0 the scene. */
  public static int state() {
    return ((Integer) get(GameCore.class, "state")).intValue();
  }

  public static Object call(Object target, String name) {
    try {
      java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name);
      method.setAccessible(true);
      return method.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object get(Class owner, String name) {
    try {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
