/**
 * The game's texts. %n% ends a line and %p% a page where TextLayout shows them.
 */
public final class Strings {
	public static String[] rankData = { "积分榜,5000,铁拳,4000,飞燕,3000,山鹰,2000,小虎,1000,阿木" };
	// 0 start, 1 (not offered), 2 rank, 3 settings, 4 help, 5 about, 6 quit, 7 more games
	public static String[] titleMenuItems = {"开始游戏", "继续游戏", "排行榜", "游戏设置", "游戏帮助", "关于", "退出游戏", "更多游戏"};
	public static String[] gameMenuItems = {"继续游戏", "商店", "游戏设置", "游戏帮助", "保存并回主菜单", "保存并回城镇"};
	public static String[] screenTitles = {"游戏菜单", "商店", "技能升级", "选择关卡", "城镇", "挑战模式", "选择角色"};
	public static String[] slotChoices = {"继续游戏", "新游戏"};
	public static String[] hubItems = {"出征", "升级", "挑战"};
	public static String[] stageNames = {"第一关 城郊公路", "第二关 废弃工厂", "第三关 地下通道", "第四关 港口码头", "第五关 荒野峡谷", "第六关 敌军要塞", "第七关 黑暗核心"};
	public static String[] difficultyNames = {"简单", "普通", "困难"};
	// per hero, one name per upgrade row: 0 attack, 1 max hp, 2 skill damage
	public static String[][] skillNames = {
		{"烈焰拳", "火焰护体", "烈焰冲击"},
		{"疾风斩", "风之守护", "旋风刃"},
		{"岩石锤", "磐石之躯", "地裂波"}
	};
	// per upgrade row: the current value, the value at the next level
	public static String[][] statLabels = {
		{"当前攻击：", "%n%下一级攻击："},
		{"当前生命：", "%n%下一级生命："},
		{"技能伤害：", "%n%下一级伤害："}
	};
	// 0-2 the cost confirmation (the cost follows 1), 3-6 the notices of modes 5-8, 9 not enough gold
	public static String[] upgradeTexts = {"升级此技能", "需要金币：", "确定升级吗？", "已经升到最高级", "升级成功", "请按提示完成升级", "升级失败", "", "", "金币不足"};
	public static String[] upgradeActions = {"升级", "取消"};
	public static String[] upgradeLabels = {"升级", "取消", "返回"};
	public static String[] shopItems = {"激活完整版", "获得50000金币", "解除等级上限", "超值礼包"};
	// 0, 2 and 3 for bought items, 4 when the full version is needed first
	public static String[] shopMessages = {"已经激活完整版", "", "等级上限已解除", "已经购买礼包", "请先激活完整版"};
	public static String[] reviveItems = {"原地复活", "放弃"};
	// by stage progress: the story told in the town when it is reached
	public static String[] storyTexts = {
		"城市遭到黑暗军团的突然袭击，三位年轻人穿上了铠甲，成为守护城市的勇士。%p%他们的第一个任务，是把入侵者赶出城郊。",
		"城郊的敌人被击退了，可是更多的敌人从废弃工厂中涌出。",
		"工厂的地下藏着一条秘密通道，敌人正沿着它向城中心前进。",
		"通道的尽头通向港口，敌人的补给船就停在那里。",
		"补给被切断后，敌军退到了城外的峡谷。",
		"峡谷的另一边，是敌军的要塞。",
		"要塞被攻破了，黑暗军团的首领就在核心深处等待着勇士们。",
		"黑暗军团被彻底击败，城市恢复了平静。勇士们随时准备迎接新的挑战。"
	};
	// by stage progress: the briefing before stage select
	public static String[] briefingTexts = {
		"任务：清除城郊公路上的敌人。%n%敌人数量不多，正好熟悉战斗。%p%提示：用2、4、6、8键移动，5键攻击。",
		"任务：进入废弃工厂。%n%工厂中的敌人更加凶猛，注意躲避。%p%提示：1键释放技能，可以同时攻击多个敌人。",
		"任务：封锁地下通道。%n%通道狭窄，敌人会从两边出现。%p%提示：在城镇中升级技能，能让战斗更轻松。",
		"任务：摧毁港口的补给船。%n%码头上敌人众多。%p%提示：7键召唤终极铠甲。",
		"任务：追击峡谷中的敌军。%n%敌人会分成多波进攻。%p%提示：保留技能，对付成群的敌人。",
		"任务：攻破敌军要塞。%n%要塞守卫森严。%p%提示：困难难度下敌人更强，奖励也更多。",
		"任务：进入黑暗核心，击败敌军首领。%p%这是最后的决战！",
		"所有关卡都已完成。%n%可以再次挑战任何关卡，或者进入挑战模式。"
	};
	// the hero's name and level label, then the level, then the intro
	public static String[][] heroIntro = {
		{"烈焰勇士%n%等级：", "%n%力量型，近身攻击威力大。"},
		{"疾风勇士%n%等级：", "%n%速度型，攻击快，身手敏捷。"},
		{"磐石勇士%n%等级：", "%n%防御型，生命值高，能承受更多伤害。"}
	};
	// by confirm action: 0 new game, 1 quit, 2 save and title, 3 (not used), 4 save and town
	public static String[] confirmTexts = {
		"开始新游戏将覆盖这个角色的存档，确定吗？%n%%n%左软键确定，右软键返回",
		"确定要退出游戏吗？%n%%n%左软键确定，右软键返回",
		"保存进度并返回主菜单吗？%n%%n%左软键确定，右软键返回",
		"",
		"保存进度并返回城镇吗？%n%%n%左软键确定，右软键返回"
	};
	// by tutorial step: 3 move, 6 attack, 8 skill, 10 summon, 12 clear, 19 upgrade
	public static String[] tutorialTips = {"按2、4、6、8键移动", "按5键攻击敌人", "按1键释放技能", "按7键召唤终极铠甲", "消灭所有敌人", "按左软键进入升级"};
	// play (owned by the play): story dialogs by storyIndex, tips by tipIndex, one line per entry
	// 0..2 the tutorial's, 3 + n the opening of stage n
	public static String[][] storyDialogs = {
		{"指挥官：新来的勇士，欢迎加入守卫小队！", "指挥官：敌人随时会来，先熟悉一下基本操作吧。"},
		{"指挥官：干得好！你已经掌握了战斗的基本技巧。", "指挥官：打败敌人能获得金币，用金币可以提升能力。"},
		{"敌军首领：哼，就凭你们也想阻挡我？", "勇士：少废话，看招！"},
		{"指挥官：城郊公路出现了敌人，去把他们赶走！"},
		{"指挥官：废弃工厂里藏着敌人的据点。", "勇士：交给我吧！"},
		{"指挥官：地下通道很危险，敌人会从两边出现。"},
		{"指挥官：港口的补给船必须摧毁！"},
		{"勇士：敌军正向峡谷撤退，追上去！"},
		{"指挥官：要塞就在前方，小心行事。"},
		{"敌军首领：你竟然来到了这里……", "勇士：这是最后的决战！"}
	};
	// by tutorial tip: 0 move, 1 attack, 2 skill, 3 summon, 4 strong enemy, 5 upgrade
	public static String[][] tipTexts = {
		{"用2、4、6、8键（或方向键）移动角色。", "先四处走动一下吧。"},
		{"敌人出现了！", "靠近敌人，按5键攻击。"},
		{"一群敌人冲过来了！这次不能用普通攻击。", "按1键释放技能，同时攻击身边的多个敌人。", "技能消耗能量（下方的能量条），击中敌人能积攒能量。"},
		{"能量条积满后，按7键召唤终极铠甲。", "穿上铠甲后攻击力翻倍，受到的伤害减半。"},
		{"一个强大的敌人来了！", "趁铠甲还在，把它打倒！"},
		{"你获得了10000金币！", "按左软键打开人物状态，用金币升级能力吧。"}
	};
	// 0 gold, 1 tip title, 2 tutorial end, 3 score, 4 challenge stage, 5 wave, 6 next, 7 stage clear, 8 reward
	public static String[] playTexts = {"金币", "提示", "教程完成", "得分 ", "挑战 ", "波次 ", "按5键继续", "关卡完成", "获得金币 "};
}
