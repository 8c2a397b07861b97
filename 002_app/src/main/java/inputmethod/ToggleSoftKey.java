/*
 * A soft key whose appearance can come from one of its child keys. The child whose stateId equals
 * this key's targetStateId supplies the text colour, size, icon and label, and that child may
 * delegate again in the same way. The low byte of the inherited keyState holds a state id.
 * applyState and releaseState change only that byte. trySetTarget changes the target only when a
 * matching child exists.
 */
package inputmethod;

import android.graphics.drawable.Drawable;

import com.mibeto.inputmethod.keyboard.SoftKey;

import java.util.ArrayList;
import java.util.List;

public class ToggleSoftKey extends SoftKey {

	private int targetStateId;
	private int stateId;
	
	List children = new ArrayList();
	
	public void addChild(ToggleSoftKey child) {
		children.add(child);
	}
	

	@Override
	public int getTextColor() {
		ToggleSoftKey link=findLinked();
		if(link!=null){
			return link.getTextColor();
		}
		return super.getTextColor();
	}

	@Override
	public float getTextSize() {
		ToggleSoftKey link=findLinked();
		if(link!=null){
			return link.getTextSize();
		}
		return super.getTextSize();
	}

	@Override
	public Drawable getKeyIcon() {
		ToggleSoftKey link=findLinked();
		if(link!=null){
			return link.getKeyIcon();
		}
		return super.getKeyIcon();
	}

	@Override
	public String getKeyLabel() {
		ToggleSoftKey link=findLinked();
		if(link!=null){
			return link.getKeyLabel();
		}
		return super.getKeyLabel();
	}

	/**
	 * Find the linked key location
	 * @return link key
	 */
	public ToggleSoftKey findLinked() {
		
		// Returns the first child whose stateId matches the target. It returns null with no
		// children or no match, and the key's own current state byte plays no part.
		for(ToggleSoftKey key:(List<ToggleSoftKey>) children){
			if(key.getStateId()==targetStateId){
				return key;
			}
		}

		return null;
	}

	public boolean releaseState(int stateId, boolean force){
		boolean change=false;
		// Only the low byte is compared, so state ids range from 0 to 255. Every mask keeps the
		// upper 24 bits of keyState.
		int now=this.keyState&0xff;
		
		// A change is reported only when a non-zero state is actually cleared. Example: state 3
		// with releaseState(5, false) is left alone and returns false. releaseState(5, true)
		// clears it and returns true.
		if(now == stateId){
			this.keyState&=0xffffff00;
			if(stateId!=0){
				change=true;
			}
		} else if(force){
			this.keyState&=0xffffff00;
			if(now!=0){
				change=true;
			}
		}
		
		return change;
	}
	
	public boolean applyState(int stateId, boolean force){
		
		
		boolean change=false;
		int now=this.keyState&0xff;
		// Applying the current state again reports no change.
		if(now == stateId){
			return false;
		}else {
			
			this.keyState&=0xffffff00;
			
			if(stateId>0){
				this.keyState|=stateId&0xff;
				change=true;
					
					// A positive state is kept only when a child matches the current target.
					// Otherwise the byte is cleared and the result equals force. Without force,
					// the old state is restored. Example: state 2 with applyState(4, false) and no
					// linked child returns to 2 and reports false. With force, it ends at 0 and
					// reports true.
					ToggleSoftKey linked=findLinked();
					if(linked==null){
						this.keyState&=0xffffff00;
						change=force;
						
						if(!force&&now>0){
							this.keyState|=now;
						}
					}
			
			} else {
				// A zero or negative id just clears the state byte and reports a change.
				change=true;
			}
		}
		
		return change;
	}

	
	/**
	 * Try to set the target state id
	 * @param targetCode
	 * @return match linked keys
	 */
	public boolean trySetTarget(int targetCode)
	{
		// When no child matches, the previous target is restored, so a failed attempt leaves the
		// key as it was.
		int oldTarget=getTargetStateId();
		setTargetStateId(targetCode);
		ToggleSoftKey toggleKey=findLinked();
		if(toggleKey==null)
		{
			setTargetStateId(oldTarget);
			return false;
		}
		
		return true;
	}

	public void setTargetStateId(int targetStateId) {
		this.targetStateId = targetStateId;
	}
	
	
	public void setStateId(int stateId) {
		this.stateId = stateId;
	}
	
	public int getTargetStateId() {
		return targetStateId;
	}
	
	public int getStateId() {
		return stateId;
	}
	
	@Override
	public String toString() {
		return "ToggleSoftKey [stateId=" + stateId + "][keyCode=" + getKeyCode() + "][keyLabel=" + getKeyLabel() + "]"; 
	}
	
}
