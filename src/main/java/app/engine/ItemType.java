package app.engine;

import app.engine.Cache.LruCache;

/**
 * An item definition, decoded from config group 10 by DefinitionLoader.decode. Noted, template
 * and alternate forms are resolved there, so every cached definition is final.
 */
public final class ItemType extends BaseWidget {
	/** Decoded definitions by id. */
	public static final LruCache cache = new LruCache(64, 2);
	/** Built item models by id. */
	public static final LruCache itemModelCache = new LruCache(50, 2);
	/** Inventory icons by id, quantity and outline. */
	public static final LruCache spriteCache = new LruCache(200, 2);
	/** The models archive the worn and dropped models load from. */
	public static FileLoader modelArchive;
	/** The number of item definitions in the cache. */
	public static int count;

	public int id;
	public String name;
	public int modelId;
	public short[] modelColorsFrom;
	public short[] modelColorsTo;
	public short[] textureFrom;
	public short[] textureTo;
	/** The 2D icon view: zoom, three angles and offsets. */
	public int zoom2d;
	public int xan2d;
	public int yan2d;
	public int zan2d;
	public int xOffset2d;
	public int yOffset2d;
	/** 1 when stackable. */
	public int stackable;
	public int cost;
	public boolean members;
	public String[] groundOptions;
	public String[] options;
	/** Equipment slot and the slots the item also hides, -1 for none. */
	public int maleModel;
	public int femaleModel;
	public int wearPos;
	/** Worn models, three per gender, and the vertical offset of the first. */
	public int maleModel2;
	public int maleModel3;
	public int maleModel4;
	public int maleOffset;
	public int femaleModel2;
	public int femaleModel3;
	public int femaleModel4;
	public int femaleOffset;
	/** Chat-head models, two per gender. */
	public int maleHead;
	public int maleHead2;
	public int femaleHead;
	public int femaleHead2;
	/** The option a shift-click picks: -1 none, -2 slot 4 when it reads "Drop". */
	public int ambient;
	/** The noted form: notedId is the unnoted item, notedTemplate the note's look; -1 for none. */
	public int notedId;
	public int notedTemplate;
	/** Whether the item can be traded. */
	public boolean noteable;
	/** The bought form: unnotedId is the item, templateId the look; -1 for none. */
	public int unnotedId;
	public int templateId;
	/** The placeholder form: ambientAlt is the item, ambientAlt2 the look; -1 for none. */
	public int ambientAlt;
	public int ambientAlt2;
	/** Items shown instead for a stack of at least countCo[i]. */
	public int[] countObj;
	public int[] countCo;
	/** Model scale on the three axes (shadeLight, shadeMedium, shadeDark), 128 for none. */
	public int shadeLight;
	public int shadeMedium;
	public int shadeDark;
	/** Lighting: ambient (tintA) and contrast (tintB) offsets, and the team number (tintC). */
	public int tintA;
	public int tintB;
	public int tintC;
	public int weight;
	public LongHashMap params;

	/**
	 * The definition shown for a stack of quantity: the last countObj entry whose nonzero
	 * countCo is at or below quantity, or this one.
	 */
	public final ItemType forQuantity(int quantity) {
		if (this.countObj != null && quantity > 1) {
			int variant = -1;

			for (int i = 0; i < 10; ++i) {
				if (quantity >= this.countCo[i] && this.countCo[i] != 0) {
					variant = this.countObj[i];
				}
			}

			if (variant != -1) {
				return DefinitionLoader.decode(variant);
			}
		}

		return this;
	}

	/**
	 * The unlit model for a stack of quantity, scaled, recoloured and retextured; null while the
	 * model file is not loaded.
	 */
	public final Mask loadModel(int quantity) {
		ItemType shown = this.forQuantity(quantity);
		if (shown != this) {
			return shown.loadModel(1);
		}

		Mask model = Mask.load(this.modelId, modelArchive);
		if (model == null) {
			return null;
		}

		if (this.shadeLight != 128 || this.shadeMedium != 128 || this.shadeDark != 128) {
			model.scale(this.shadeLight, this.shadeMedium, this.shadeDark);
		}

		if (this.modelColorsFrom != null) {
			for (int i = 0; i < this.modelColorsFrom.length; ++i) {
				model.recolor(this.modelColorsFrom[i], this.modelColorsTo[i]);
			}
		}

		if (this.textureFrom != null) {
			for (int i = 0; i < this.textureFrom.length; ++i) {
				model.retexture(this.textureFrom[i], this.textureTo[i]);
			}
		}

		return model;
	}

	/**
	 * The lit model for a stack of quantity, cached by item id; null while the model file is not
	 * loaded. tintA and tintB shift the ambient and contrast of the lighting.
	 */
	public final AnimatedModel getModel(int quantity) {
		ItemType shown = this.forQuantity(quantity);
		if (shown != this) {
			return shown.getModel(1);
		}

		AnimatedModel model = (AnimatedModel) itemModelCache.get((long) this.id);
		if (model != null) {
			return model;
		}

		Mask base = this.loadModel(1);
		if (base == null) {
			return null;
		}

		model = base.light(this.tintA + 64, this.tintB + 768, -50, -10, -50);
		itemModelCache.put(model, (long) this.id);
		return model;
	}
}
