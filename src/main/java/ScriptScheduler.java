/**
 * Runs script nodes, which are Entity objects held in a 128-entry table, through 20 execution
 * slots, all kept in static state shared by every caller. slots[0] holds a node's table index and
 * slots[1] its timer: -3 free, -2 just activated, -1 ready to dispatch, positive a countdown, 0
 * finished. activate finds nodes by id and claims free slots; update ages and dispatches them each
 * tick and chains each finished node to its next id. The constructor must run before any static
 * method, because it allocates the arrays.
 */
public final class ScriptScheduler {

	private static int freeSlot;
	private static short nextId;
	private static byte[] stopTypes;
	/**
	 * This is the slot being visited, so setDelay called during a dispatch sets that node's own
	 * wait.
	 */
	private static int cursor;
	private static int[][] slots;
	private static Entity[] nodes;
	private static GameSession host;
	private static int count;
	private static boolean dirty;

	public ScriptScheduler(GameSession session, byte[] types) {
		host = session;
		nodes = new Entity[128];
		count = 0;
		stopTypes = types;
		slots = new int[2][20];
		reset();
	}

	public static void reset() {
		for (int i = 0; i < 20; i++) {
			slots[0][i] = -3;
			slots[1][i] = -3;
		}
		clear();
	}

	public static void addNode(Entity entity) {
		if (count >= 128) {
			// Nodes beyond 128 are dropped with a message.
			System.out.println("Script Error: script(id:" + entity.id + ") larger than script tree.");
			return;
		}
		nodes[(count++)] = entity;
	}

	public static void update() {
		// Promoting -2 to -1 before the main loop means a successor activated during this pass
		// stays at -2 and waits for the next update.
		for (int i = 19; i >= 0; i--) {
			if (slots[1][i] != -2)
				continue;
			slots[1][i] = -1;
		}
		for (cursor = 19; cursor >= 0; cursor--) {
			if ((slots[1][cursor] == -3) || (slots[1][cursor] == -2))
				continue;
			if (slots[1][cursor] > 0) {
				// A delay of 3 set through setDelay reaches 0 after three updates; the node is
				// then freed and its successor is activated.
				slots[1][cursor]--;
			} else if (slots[1][cursor] == -1) {
				// Nodes without a resource dispatch only when GameSession.phase is 1, and others
				// only when their cache entry has category 4. Otherwise they stay at -1 and retry
				// on the next update.
				if (nodes[slots[0][cursor]].resourceId == -1) {
					if (GameSession.phase == 1) {
						host.dispatch(nodes[slots[0][cursor]], host.resolve(nodes[slots[0][cursor]], -1, -1), -1);
						// A node is marked finished only if the dispatch left its timer at -1.
						// Type -8 nodes stay at -1 and dispatch again on every update.
						if ((nodes[slots[0][cursor]].type != -8) && (slots[1][cursor] == -1))
							slots[1][cursor] = 0;
					}
				} else if (ResourceCache.entries[(nodes[slots[0][cursor]].resourceId >>> 3)].category == 4) {
					host.dispatch(nodes[slots[0][cursor]], host.resolve(nodes[slots[0][cursor]], -1, -1), -1);
					if ((nodes[slots[0][cursor]].type != -8) && (slots[1][cursor] == -1)) {
						slots[1][cursor] = 0;
					}
				}
			}
			if (slots[1][cursor] != 0)
				continue;
			nextId = nodes[slots[0][cursor]].next;
			markFree(cursor);
			if (nextId > -1)
				activate(nextId);
		}
		if (dirty)
			dirty = false;
	}

	public static void setDelay(int delay) {
		slots[1][cursor] = delay;
	}

	/**
	 * Frees the slot, activates its successor, and returns the node in the slot claimed last,
	 * pointing cursor there so setDelay targets it.
	 */
	public static Entity advanceTo(int slot) {
		nextId = nodes[slots[0][slot]].next;
		markFree(slot);
		if (nextId > -1 && activate(nextId)) {
			cursor = freeSlot;
			return nodes[slots[0][cursor]];
		}
		return null;
	}

	private static boolean activate(int scriptId) {
		boolean result = false;
		// Every node with a matching id and a type other than -1 is handled, so nodes that share
		// an id each claim a slot. Type -6 nodes claim no slot: they redirect to linkId when their
		// resource has category 4, and to next otherwise.
		nodeLoop: for (int i = 0; i < count; i++) {
			if ((nodes[i].id != scriptId) || (nodes[i].type == -1))
				continue;
			if (nodes[i].type == -6) {
				if (ResourceCache.entries[(nodes[i].resourceId >>> 3)].category == 4) {
					if (nodes[i].linkId == -1)
						continue;
					result = activate(nodes[i].linkId);
				} else {
					if (nodes[i].next == -1)
						continue;
					result = activate(nodes[i].next);
				}
			} else {
				freeSlot = 0;
				// The lowest free slot is taken; if all 20 are full, the method returns false at
				// once.
				do {
					if (slots[1][freeSlot] == -3) {
						slots[0][freeSlot] = i;
						slots[1][freeSlot] = -2;
						dirty = true;
						result = true;
						continue nodeLoop;
					}
				} while (++freeSlot != 20);
				System.out.println("Script Buffer is full,script(id:" + scriptId + ") may lose.");
				return false;
			}
		}
		return result;
	}

	public static void trigger(int scriptId) {
		if (scriptId <= -1)
			return;
		activate(scriptId);
	}

	public static void clear() {
		for (int i = 127; i >= 0; i--) {
			nodes[i] = null;
		}
		count = 0;
	}

	public static boolean hasStopNode() {
		// Activates id 0, then scans the slots in ascending order. Stop-type nodes that meet
		// update's dispatch condition run at once, whatever their timer, and are freed. The method
		// returns true if any occupied slot holds a type -4 node.
		activate(0);
		boolean result = false;
		for (cursor = 0; cursor < 20; cursor++) {
			if (slots[0][cursor] >= 0) {
				int j = nodes[slots[0][cursor]].type;
				// Look the node's type up in the stop types
				boolean matched = false;
				for (int k = stopTypes.length - 1; k >= 0; k--) {
					if (stopTypes[k] == j) {
						matched = true;
						break;
					}
				}
				if (matched) {
					if (nodes[slots[0][cursor]].resourceId == -1 ? GameSession.phase == 1
							: ResourceCache.entries[(nodes[slots[0][cursor]].resourceId >>> 3)].category == 4) {
						host.dispatch(nodes[slots[0][cursor]], host.resolve(nodes[slots[0][cursor]], -1, -1), -1);
						nextId = nodes[slots[0][cursor]].next;
						markFree(cursor);
						if (nextId > -1)
							activate(nextId);
					}
				} else if (nodes[slots[0][cursor]].type == -4) {
					result = true;
				}
			}
		}
		return result;
	}

	public static boolean activateRoot() {
		return activate(-2);
	}

	public static int getCursor() {
		return cursor;
	}

	private static void markFree(int slot) {
		dirty = true;
		slots[0][slot] = -3;
		slots[1][slot] = -3;
	}
}
