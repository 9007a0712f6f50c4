import java.util.Random;

/** A Random that answers nextInt with the given values, in order, for MathUtil's dice. */
public class ScriptedRandom extends Random
{
  private final int[] values;
  private int next = 0;

  public ScriptedRandom(int[] values) {
    this.values = values;
  }

  public int nextInt(int bound) {
    return values[next++ % values.length];
  }

  /** Puts the dice in MathUtil's place; null gives it back a plain Random. */
  public static void use(int[] values) throws Exception {
    java.lang.reflect.Field field = MathUtil.class.getDeclaredField("random");
    field.setAccessible(true);
    field.set(null, values == null ? new Random() : new ScriptedRandom(values));
  }
}
