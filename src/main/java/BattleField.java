import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One battle, from a scene's encounter to victory, escape or defeat. Every frame each side's turn
 * gauge fills at its speed; a full gauge (300) makes that side act and then empties. instance is
 * the battle GameScreens draws while it runs.
 *
 * Commands of the wheel: 1 centre attacks, 2 left casts a skill, 4 right uses an item, 5 up opens
 * the battle shop, 3 down escapes. The heroes choose first, each in turn (cancel goes back to the
 * previous hero); then the chosen actions run in order.
 */
public class BattleField
{
  public static BattleField instance;
  public TeamState playerSide;
  public TeamState enemySide;
  /** The special medicines the battle shop sells. */
  private static final short[] shopGoods = { 7, 8, 9, 10, 11 };
  private static final int attackCommand = 1;
  private static final int skillCommand = 2;
  private static final int itemCommand = 4;
  private Monster[] monsters;
  private Character[] fighters;
  /** 0 fighting, 1 won, 2 escaped, 3 lost. */
  private int outcome = 0;
  private int[] plannedCommand;
  private Item[] plannedItem;
  private Fighter[][] plannedTargets;

  private BattleField(Monster[] monsters) {
    this.monsters = monsters;
    playerSide = GameCore.team;
    playerSide.updateFormation();
    enemySide = new TeamState();
    int speed = 0;
    for (int i = 0; i < monsters.length; i++) {
      speed += GameCore.monsterSpeeds[monsters[i].id];
    }
    enemySide.formationPower = speed / Math.max(1, monsters.length);
    Vector party = members(GameCore.team.fighters(), false);
    fighters = new Character[party.size()];
    party.copyInto(fighters);
  }

  /**
   * Fights the monsters of ids on background 1..3. Returns true when the party won or escaped;
   * on defeat the game has gone back to the last save, or to the title without one.
   */
  public static boolean fight(short[] ids, int background) {
    Vector found = members(GameCore.loadMonsters(ids), false);
    Monster[] monsters = new Monster[found.size()];
    found.copyInto(monsters);
    BattleField battle = new BattleField(monsters);
    instance = battle;
    GameScreens.battleBackgroundIndex = background;
    GameScreens.initBattleScreen();
    battle.run();
    GameCore.battleCount++;
    if (battle.outcome == 1) {
      battle.win();
    } else if (battle.outcome == 3) {
      GameScreens.showMessage(GameCore.graphics, "全军覆没", -1, 3);
    }
    GameScreens.releaseBattleScreen();
    instance = null;
    if (battle.outcome == 3) {
      // loadGame restores the saved counters, so the retry is counted again after it.
      int retries = GameCore.retryCount + 1;
      if (GameCore.loadGame()) {
        GameCore.retryCount = retries;
        GameCore.retryPending();
      } else {
        GameCore.setPendingScene(0, -1, -1, -1);
      }
      return false;
    }
    for (int i = 0; i < battle.fighters.length; i++) {
      battle.fighters[i].hp = Math.max(1, battle.fighters[i].hp);
    }
    return true;
  }

  private void run() {
    Graphics g = GameCore.graphics;
    while (outcome == 0) {
      playerSide.gauge = Math.min(300, playerSide.gauge + playerSide.formationPower / 5);
      enemySide.gauge = Math.min(300, enemySide.gauge + enemySide.formationPower / 5);
      GameScreens.flashTick++;
      GameScreens.drawBattleBackground(g);
      GameScreens.drawBattleGauges(g);
      GameScreens.drawPartyStatus(g);
      GameCore.display.flush();
      GameCore.limitFrameRate();
      if (playerSide.gauge >= 300) {
        playerTurn();
        playerSide.gauge = 0;
      } else if (enemySide.gauge >= 300) {
        enemyTurn();
        enemySide.gauge = 0;
      }
    }
  }

  private void playerTurn() {
    // Poison takes a tenth of the maximum HP at the start of each turn, never the last point.
    for (int i = 0; i < fighters.length; i++) {
      int loss = Math.min(fighters[i].hp - 1, Math.max(1, fighters[i].maxHp / 10));
      if (loss > 0 && fighters[i].status == Fighter.statusPoison) {
        fighters[i].hp -= loss;
        GameScreens.showMessage(GameCore.graphics, fighters[i].name + "毒发,损失" + loss + "点生命", 10, 3);
      }
    }
    plannedCommand = new int[fighters.length];
    plannedItem = new Item[fighters.length];
    plannedTargets = new Fighter[fighters.length][];
    int i = 0;
    while (i < fighters.length && outcome == 0) {
      if (fighters[i].hp <= 0) {
        i++;
      } else {
        int command = GameScreens.chooseBattleCommand(fighters[i]);
        if (command == -1) {
          while (i > 0 && fighters[--i].hp <= 0) {}
        } else if (choose(i, command)) {
          i++;
        }
      }
    }
    for (i = 0; i < fighters.length && outcome == 0; i++) {
      act(i);
      updateOutcome();
    }
  }

  /** Settles hero i's command; false sends the hero back to the wheel without using the turn. */
  private boolean choose(int i, int command) {
    Character hero = fighters[i];
    Item item = null;
    Fighter[] targets = null;
    switch (command) {
    case attackCommand:
      targets = GameScreens.selectTargets(living(monsters), 1, true);
      break;
    case skillCommand:
      item = GameScreens.selectItemFromList(hero.getSkills(), hero, 2);
      if (item == null) {
        return false;
      }
      targets = item.targetScope == 2 ? living(fighters) : GameScreens.selectTargets(living(monsters), item.targetCount, true);
      break;
    case itemCommand:
      item = GameScreens.selectItemFromList(GameCore.team.listItems(new int[] { 0, 2 }, false), hero, 1);
      if (item == null) {
        return false;
      }
      if (item.escape) {
        flee(item);
        return true;
      }
      if (item.special) {
        use(hero, item);
        return false;
      }
      targets = new Fighter[] { hero };
      break;
    case 5:
      GameScreens.runDiscountShop(hero, ItemData.createItems(1, shopGoods));
      return false;
    default:
      flee(puppet());
      return true;
    }
    // No target (a cancel, or a confirm on the target window's first poll) goes back to the wheel.
    if (targets == null || targets.length == 0) {
      return false;
    }
    plannedCommand[i] = command;
    plannedItem[i] = item;
    plannedTargets[i] = targets;
    return true;
  }

  private void act(int i) {
    Character hero = fighters[i];
    Item item = plannedItem[i];
    if (hero.hp <= 0) {
      return;
    }
    GameScreens.setTitleText(hero.name);
    if (plannedCommand[i] == attackCommand) {
      Fighter target = plannedTargets[i][0];
      if (target.hp <= 0) {
        target = living(monsters)[0];
      }
      hit(hero, target, 100);
    } else if (plannedCommand[i] == skillCommand) {
      if (!hero.canUse(2, item)) {
        GameScreens.showMessage(GameCore.graphics, hero.message, -1, 3);
        return;
      }
      hero.payCost(item);
      GameScreens.setTitleText(hero.name + ":" + item.itemName);
      for (int k = 0; k < plannedTargets[i].length; k++) {
        Fighter target = plannedTargets[i][k];
        if (item.targetScope == 2 && target.hp > 0) {
          target.hp = Math.min(target.maxHp, target.hp + item.power);
          GameScreens.showMessage(GameCore.graphics, target.name + "恢复" + item.power + "点生命", 10, 3);
        } else if (target.hp > 0) {
          hit(hero, target, item.power);
        }
      }
    } else if (plannedCommand[i] == itemCommand && GameCore.team.countItems(item.itemId, 1, true) > 0) {
      use(hero, item);
    }
  }

  /** Uses a consumable on the hero, or on every fighting member when it serves the party. */
  private void use(Character hero, Item item) {
    Fighter[] targets = item.targetScope == 2 ? living(fighters) : new Fighter[] { hero };
    for (int k = 0; k < targets.length; k++) {
      ((Character) targets[k]).useItem(GameCore.team, item);
    }
    GameCore.team.removeItem(item.itemId, 1);
    GameScreens.showMessage(GameCore.graphics, hero.message, 10, 3);
  }

  /** The substitute puppet in the bag, or null. */
  private Item puppet() {
    Item[] items = GameCore.team.listItems(new int[] { 0, 1, 2, 3 }, true);
    for (int i = 0; i < items.length; i++) {
      if (items[i].escape) {
        return items[i];
      }
    }
    return null;
  }

  /** Escape: sure with the substitute puppet, which it uses up; otherwise one chance in two. */
  private void flee(Item puppet) {
    if (puppet != null) {
      GameCore.team.removeItem(puppet.itemId, 1);
    }
    if (puppet != null || MathUtil.random(99) < 50) {
      GameCore.escapeCount++;
      outcome = 2;
      GameScreens.showMessage(GameCore.graphics, puppet != null ? "替身傀儡掩护撤退" : "逃跑成功", -1, 3);
    } else {
      GameScreens.showMessage(GameCore.graphics, "逃跑失败", -1, 3);
    }
  }

  private void enemyTurn() {
    for (int i = 0; i < monsters.length && outcome == 0; i++) {
      Fighter[] targets = living(fighters);
      if (monsters[i].hp > 0 && targets.length > 0) {
        GameScreens.setTitleText(monsters[i].name);
        Fighter target = targets[MathUtil.random(targets.length - 1)];
        if (hit(monsters[i], target, 100) && monsters[i].inflict != Fighter.statusNone
            && MathUtil.random(99) < monsters[i].inflictChance) {
          target.status = monsters[i].inflict;
          GameScreens.showMessage(GameCore.graphics, target.name + (target.status == Fighter.statusPoison ? "中毒了" : "穴道被封"), 10, 3);
        }
      }
      updateOutcome();
    }
  }

  /**
   * One blow of percent of an attack roll, less the target's defence; dodge and critical rates
   * are x100. Returns whether it hit. Both sides' heroes gain rage in the exchange.
   */
  private boolean hit(Fighter attacker, Fighter target, int percent) {
    gainRage(attacker, 10);
    if (MathUtil.random(9999) < target.dodgeRate) {
      GameScreens.showMessage(GameCore.graphics, target.name + "闪避了攻击", 10, 3);
      return false;
    }
    int damage = Math.max(1, MathUtil.randomRange(attacker.attackMin, attacker.attackMax) * percent / 100 - target.defense);
    boolean critical = MathUtil.random(9999) < attacker.critRate;
    if (critical) {
      damage *= 2;
      GameScreens.startFlash(2, 16777215);
    } else {
      GameScreens.startShake(true, false);
    }
    target.hp = Math.max(0, target.hp - damage);
    gainRage(target, 5);
    GameScreens.showMessage(GameCore.graphics, (critical ? "暴击!" : "") + target.name + "受到" + damage + "点伤害", 10, 3);
    return true;
  }

  private void gainRage(Fighter fighter, int amount) {
    if (fighter instanceof Character) {
      fighter.rage = Math.min(((Character) fighter).maxRage, fighter.rage + amount);
    }
  }

  private void updateOutcome() {
    if (living(monsters).length == 0) {
      outcome = 1;
    } else if (living(fighters).length == 0) {
      outcome = 3;
    }
  }

  /**
   * Gold and experience from the monsters (experience times GameCore.stage, 2 with double
   * experience) for the living fighters; a level-up shows its gain and the skills it teaches.
   */
  private void win() {
    Graphics g = GameCore.graphics;
    int gold = 0;
    int exp = 0;
    for (int i = 0; i < monsters.length; i++) {
      gold += monsters[i].gold;
      exp += monsters[i].exp;
    }
    exp *= GameCore.stage;
    GameCore.team.gold += gold;
    GameScreens.showMessage(g, "战斗胜利|获得金钱" + gold + "两|获得经验" + exp, -1, 3);
    Fighter[] alive = living(fighters);
    for (int i = 0; i < alive.length; i++) {
      Character hero = (Character) alive[i];
      int[] stats = hero.getStats();
      int skills = hero.getSkills().length;
      if (hero.gainExp(exp)) {
        int[] after = hero.getStats();
        for (int k = 0; k < stats.length; k++) {
          stats[k] = after[k] - stats[k];
        }
        GameScreens.showMessage(g, hero.name + "升到" + hero.level + "级", -1, 3);
        GameScreens.showStatPanel(g, stats, true, hero.kind, false, true);
        Item[] learned = hero.getSkills();
        for (int k = skills; k < learned.length; k++) {
          GameScreens.showMessage(g, hero.name + "学会" + learned[k].itemName, -1, 3);
        }
      }
    }
  }

  /** The members of side that are there (not null), and alive too when alive is set. */
  private static Vector members(Fighter[] side, boolean alive) {
    Vector found = new Vector();
    for (int i = 0; i < side.length; i++) {
      if (side[i] != null && (!alive || side[i].hp > 0)) {
        found.addElement(side[i]);
      }
    }
    return found;
  }

  private static Fighter[] living(Fighter[] side) {
    Vector alive = members(side, true);
    Fighter[] result = new Fighter[alive.size()];
    alive.copyInto(result);
    return result;
  }

  /** Draws the living monsters, the fighting heroes, their names, HP and the target marks. */
  public void renderUnits() {
    Graphics g = GameCore.graphics;
    for (int i = 0; i < monsters.length; i++) {
      drawUnit(g, monsters[i], 240 * (2 * i + 1) / (2 * monsters.length), 70, 40, 8010542);
    }
    for (int i = 0; i < fighters.length; i++) {
      drawUnit(g, fighters[i], 240 * (2 * i + 1) / (2 * fighters.length), 180, 30, 3037818);
    }
  }

  private void drawUnit(Graphics g, Fighter unit, int x, int y, int size, int color) {
    if (unit.hp <= 0 && unit instanceof Monster) {
      return;
    }
    g.setColor(unit.hp > 0 ? color : 4473924);
    g.fillRect(x - size / 2, y, size, size);
    g.setColor(unit.selected ? 16776960 : 16777215);
    g.drawRect(x - size / 2 - 2, y - 2, size + 3, size + 3);
    g.setColor(16711680);
    g.fillRect(x - size / 2, y + size + 3, size * unit.hp / unit.maxHp, 3);
    g.setColor(16777215);
    GameCore.display.drawText(g, unit.name, x, y + size + 8, 17);
  }
}
