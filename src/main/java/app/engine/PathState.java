/*
 * Holds either a run of packed frame codes or, when entityId is non-negative, a reference to a
 * cached scene entry, and builds posed copies of an animated model from it. applyTo poses a copy
 * with one frame. combine layers this state and a second state onto one copy: this state's part
 * goes first and the other's second. secondaryCodes and the visited mask decide how much each side
 * contributes. The static LRU caches and file loaders are shared by every instance.
 */
package app.engine;

import app.engine.Cache.LruCache;
import java.util.HashMap;

public final class PathState extends BaseWidget{
	public static final LruCache cache64=new LruCache(64,2);
	public static final LruCache cache100a=new LruCache(100,2);
	public static final LruCache cache100b=new LruCache(100,2);
	public static FileLoader primaryCache;
	public static FileLoader secondaryCache;
	/** The config archive the database tables and rows load from (ScriptCountersLookup, ImageCacheLookup). */
	public static FileLoader loader;
	public int count;
	public boolean flagged;
	public int level;
	public int highX;
	public int highY;
	public int posX;
	public int posY;
	/**
	 * Each entry packs a frame-set id in the high 16 bits and a frame within that set in the low
	 * 16 bits; for example 0x00050003 selects frame 3 of set 5.
	 */
	public int[] codes;
	public int[] altCodes;
	public int startIndex;
	public int endIndex;
	public int[] slots;
	/**
	 * Mask handed to applyTransforms in combine for both sides' entity channels; when it is null
	 * and both states have entities, combine uses only this state's sprite.
	 */
	public boolean[] visited;
	public HashMap extraData=null;
	/**
	 * Passed to applyFrames by combine; when it is null and this state is frame-based, combine
	 * returns this state's frame alone.
	 */
	public int[] secondaryCodes;
	public boolean isSolid;
	/**
	 * A non-negative value makes hasEntity true and switches applyTo and combine from codes to the
	 * cached scene entry with this id.
	 */
	public int entityId;
	public int[] auxCodes;
	public int lowX;
	public int lowY;
	public final boolean hasEntity(){
		return entityId>=0;
	}
	/**
	 * With no entity the frame comes from codes[frameIndex], and a missing frame set yields an
	 * unposed copy; with an entity a missing cache entry also yields an unposed copy. The flag
	 * passed to copy is the negation of the frame's isTransparent result, or of entry.ready.
	 */
	public final AnimatedModel applyTo(AnimatedModel baseModel,int frameIndex){
		if(!hasEntity()){
			int code=codes[frameIndex];
			FrameSetLoader loader=FrameSetLoader.load(code>>16);
			int childIndex=code&0xFFFF;
			if(loader==null)return(AnimatedModel)baseModel.copy(true);
			boolean hasTransparency=!loader.isTransparent(childIndex);
			AnimatedModel model=(AnimatedModel) baseModel.copy(hasTransparency);
			model.applyFrame(loader,childIndex);
			return model;
		}
		SceneLoader entry=Toggles.getCachedEntry(entityId);
		if(entry==null)return(AnimatedModel)baseModel.copy(true);
		AnimatedModel model=(AnimatedModel) baseModel.copy(!entry.ready);
		model.applySprite(entry,frameIndex);
		return model;
	}
	public final int getRange(){
		return endIndex-startIndex;
	}
	/**
	 * When one side's data is missing, the method falls back. A missing own frame set returns
	 * next.applyTo alone, and a missing next frame set returns this.applyTo alone. A missing cache
	 * entry returns whatever has been applied so far. The result is invalidated once, after all
	 * layers.
	 */
	public final AnimatedModel combine(AnimatedModel baseModel,int direction,PathState next,int nextDirection){
		AnimatedModel result=(AnimatedModel)baseModel.copy(false);
		RegionData2 primary;
		FrameSetLoader extraLoader;
		int primaryDirection;
		int extraCode;
		if(!this.hasEntity()){
			int frame=codes[direction];
			FrameSetLoader loader=FrameSetLoader.load(frame>>16);
			frame&=0xFFFF;
			if(loader==null)
				return next.applyTo(baseModel,nextDirection);
			// This state's frame is blended only when next has an entity, or when secondaryCodes
			// exist with a real nextDirection; otherwise it is applied alone and returned.
			if(next.hasEntity()||secondaryCodes!=null&&nextDirection!=-1){
				if(secondaryCodes==null||nextDirection==-1){
					result.applyFrame(loader,frame);
					return result;
				}
				boolean currentShowHead=next.hasEntity();
				// With a frame-based next this frame goes on now as the first layer; with an
				// entity-based next it is held in extraLoader and extraCode and applied after
				// next's channel.
				if(!currentShowHead)
					result.applyFrames(loader,frame,secondaryCodes,false);
				extraCode=frame;
				extraLoader=loader;
				primaryDirection=direction;
				primary=null;
			}else{
				result.applyFrame(loader,frame);
				return result;
			}
		}else{
			SceneLoader entry=this.hasEntity()?Toggles.getCachedEntry(entityId):null;
			if(entry==null){
				return result;
			}else{
				if(next.hasEntity()&&this.visited==null){
					result.applySprite(entry,direction);
					return result;
				}
				boolean[] mask=this.visited;
				boolean mirrored=next.hasEntity();
				primary=entry.data;
				BuildType hide=primary.extraData;
				if(hide!=null){
					hide.applyTransforms(entry,direction,mask,false);
					// When next is entity-based, the same BuildType is transformed again below
					// with next's entry and applied once there, so it is not applied here.
					if(!mirrored)
						result.applyChannel(hide,entry.frameIndex);
				}
				if(entry.ready){
					result.applyOverlay(entry,direction);
				}
				extraCode=-1;
				extraLoader=null;
				primaryDirection=direction;
			}
		}
		boolean hasEntity=next.hasEntity();
		if(hasEntity){
			SceneLoader entry=null;
			if(next.hasEntity()){
				entry=Toggles.getCachedEntry(next.entityId);
			}
			if(entry==null){
				return result;
			}
			// The channel comes from this state's entry data when this state has an entity,
			// otherwise from next's own entry.
			RegionData2 owner=primary==null?entry.data:primary;
			boolean[] mask=this.visited;
			BuildType shuffle=owner.extraData;
			if(shuffle!=null){
				shuffle.applyTransforms(entry,nextDirection,mask,true);
				result.applyChannel(shuffle,entry.frameIndex);
			}
		}else{
			int frame=next.codes[nextDirection];
			FrameSetLoader loader=FrameSetLoader.load(frame>>16);
			frame&=0xFFFF;
			// A missing frame set for next discards the layers built so far and returns this
			// state's pose alone.
			if(loader==null)
				return this.applyTo(baseModel,primaryDirection);
			// This state's secondaryCodes, not next's, go with next's frame.
			result.applyFrames(loader,frame,secondaryCodes,true);
		}
		// The deferred own frame from the frame-based branch goes on top of next's entity channel.
		if(hasEntity&&extraLoader!=null)
			result.applyFrames(extraLoader,extraCode,secondaryCodes,false);
		result.invalidate();
		return result;
	}
}
