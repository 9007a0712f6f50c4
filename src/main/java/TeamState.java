/**
 * One side of a battle. formationPower is the side's turn speed, on the scale of
 * GameCore.formationThresholds (70..200) and GameCore.monsterSpeeds.
 */
public class TeamState
{
  public int formationPower = 70;
  /** Turn gauge in a battle, 0..300; full, the side acts. */
  public int gauge;

  /**
   * Recomputes formationPower from the fighters: 65, plus 5 for each, plus their summed level
   * / 12 (one level-1 fighter gives 70; three of level 99 give 104). No fighter gives 70.
   */
  public void updateFormation()
  {
    Fighter[] fighters = fighters();
    int count = 0;
    int levels = 0;
    for (int i = 0; i < fighters.length; i++) {
      if (fighters[i] != null) {
        count++;
        levels += fighters[i].level;
      }
    }
    formationPower = count == 0 ? 70 : 65 + 5 * count + levels / 12;
  }

  /** The fighters of this side; none here. */
  protected Fighter[] fighters()
  {
    return new Fighter[0];
  }
}
