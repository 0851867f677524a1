package app.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class EventQueue2 extends LinkedNode {
	public static Element shared;
	public SoundSystem sound;
	public LinkedNodeList list;

	/**
	 * The varbit definition supplies the base index and the start and end bits, and the end-start
	 * difference selects the mask in BitTables.powers.
	 */
	public static int lookupBits(int id) {
		BitMaskTable entry = BitMaskTable.lookup(id);
		int baseIndex = entry.x;
		int startBit = entry.y;
		int endBit = entry.z;
		// Extracts bits startBit..endBit of the base value
		return BitTables.powers[endBit - startBit] & BitTables.queueY[baseIndex] >> startBit;
	}

	public static Tier[] defaultSocials() {
		return new Tier[] {Tier.TIER_4, Tier.TIER_3, Tier.TIER_1, Tier.TIER_2, Tier.TIER_0};
	}

	/**
	 * Nothing happens unless newTab is true.
	 */
	public static void openUrl(String url, boolean newTab) {
		if (newTab) {
			Context context = Zone.gameInstance.activity;
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
		}
	}

	// Keeps at most four nodes ordered by key; a full list drops its first node
	public final void insertSorted(int key, int valueA, int valueB, int valueC) {
		int count = 0;
		HitSplat node = (HitSplat) this.list.removeFirst();
		HitSplat insertAfter = null;

		while (node != null) {
			++count;
			// An existing key is updated in place without reordering.
			if (node.startTick == key) {
				node.startTick = key;
				node.startValue = valueA;
				node.value = valueB;
				node.duration = valueC;
				return;
			}

			if (node.startTick <= key) {
				insertAfter = node;
			}

			node = (HitSplat) this.list.nextNode();
		}

		// A key smaller than every stored key goes first only while fewer than four nodes exist.
		// Otherwise it is dropped.
		if (insertAfter == null) {
			if (count < 4) {
				HitSplat newNode = new HitSplat(key, valueA, valueB, valueC);
				if (newNode.prev != null) {
					newNode.unlink();
				}

				newNode.prev = this.list.sentinel;
				newNode.next = this.list.sentinel.next;
				newNode.prev.next = newNode;
				newNode.next.prev = newNode;
			}

		} else {
			HitSplat newNode = new HitSplat(key, valueA, valueB, valueC);
			if (newNode.prev != null) {
				newNode.unlink();
			}

			newNode.prev = insertAfter;
			newNode.next = insertAfter.next;
			newNode.prev.next = newNode;
			newNode.next.prev = newNode;
			// After inserting into a full list, the first node (smallest key) is removed so four
			// remain.
			if (count >= 4) {
				this.list.removeFirst().unlink();
			}

		}
	}
}
