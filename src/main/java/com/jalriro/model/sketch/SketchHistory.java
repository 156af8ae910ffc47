/*
 * Keeps the undo/redo list of sketch states together with the current nodes and chambers, and
 * draws, bounds and serializes them through the drawable it holds. The constructor and set each
 * leave exactly one state, and history_position indexes the current one. pushState, undo, redo and
 * set move that index, invalidate the drawable and notify observers. Nodes and chambers are
 * persistent vectors rebuilt from JSON and are not stored in the history, so undo and redo leave
 * them unchanged.
 */
package com.jalriro.model.sketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.fragment.app.DialogFragment;

import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.shape.SketchChamber;
import com.jalriro.model.sketch.shape.SketchNode;
import com.jalriro.model.sketch.state.EditChamberHandler;
import com.jalriro.model.sketch.state.EditNodeHandler;
import com.jalriro.model.sketch.state.MoveHandler;
import com.jalriro.model.sketch.state.SketchState;
import com.jalriro.model.sketch.state.StateHandler;
import com.jalriro.model.sketch.state.StateOwner;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.ui.sketch.EnSketchViewDrawable;
import com.jalriro.util.EnDrawUtil;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pcollections.PVector;
import org.pcollections.TreePVector;

public class SketchHistory extends Observable implements StateOwner
{
	private static final String TAG = "SketchHistory";
	
	/**
	 * getBounds returns this same instance on every call, so the next call overwrites what an
	 * earlier caller holds.
	 */
	final RectF stateBounds = new RectF();
	
	final ArrayList<SketchState<?>> history = new ArrayList<SketchState<?>>();
	/**
	 * Index of the current state; entries after it are redo states.
	 */
	int history_position = 0;
	
	PVector<SketchNode> nodes = TreePVector.empty();
	PVector<SketchChamber> chambers = TreePVector.empty();
	
	EnSketchViewDrawable drawable;
	
	public
	SketchHistory(EnSketchViewDrawable drawable)
	{
		this.drawable = drawable;
		
		history.add(new SketchState(this,drawable.getConfig(), new JSONObject(),
			new MoveHandler(this)));
	}
	
	public SketchState<?>
	getState()
	{
		if (history_position >= history.size())
			return null;
		return history.get(history_position);
	}
	
	@Override
	public EnSketchViewDrawable
	getDrawable()
	{ return drawable; }
	
	public void
	set(SketchState<?> s)
	{
		history.clear();
		history.add(s);
		history_position = 0;
		drawable.invalidateSelf();
		setChanged(); notifyObservers();
	}
			
	public void
	setNodes(JSONArray nodes)
	{
		// The id of a node being edited is remembered so the handler can be pointed at the rebuilt
		// node with that id in the new vector.
		StateHandler<?> handler = getState().getHandler();
		boolean editing_node = handler instanceof EditNodeHandler;
		String node_id = null;
		if (editing_node)
			node_id =
				((EditNodeHandler)handler)
				.getNode().getId();
		
		
		int current_idx = -1;
		
		ArrayList<SketchNode> new_nodes = new ArrayList<>();
		if (nodes != null)
		for (int i=0; i<nodes.length(); ++i)
		{
			SketchNode n = new SketchNode(getConfig(), nodes.optJSONObject(i), getBaseScale());
			new_nodes.add(n);
			
			// When not editing, node_id is null and equals is false for every node; if ids repeat,
			// the last match wins.
			if (n.getId().equals(node_id))
				current_idx = i;
		}
		
		this.nodes = TreePVector.from(new_nodes);
		
		// If the edited id no longer exists, the handler is left unchanged.
		if (editing_node && current_idx != -1)
			((EditNodeHandler)handler).replace(
				new SketchState.Hit<>(this.nodes,current_idx));
		
		invalidate();
	}
	
	public void
	setChambers(JSONArray chambers)
	{
		ArrayList<SketchChamber> new_chambers = new ArrayList<>();
		if (chambers != null)
		for (int i=0; i<chambers.length(); ++i)
		{
			JSONObject o = chambers.optJSONObject(i);
			// shape and nativeModel are passed as null when they are missing.
			new_chambers.add(new SketchChamber(getConfig(), o.optJSONObject("shape"), o.optJSONObject("nativeModel")));
		}
		
		this.chambers = TreePVector.from(new_chambers);
		invalidate();
	}
	
	public void
	setDrawable(EnSketchViewDrawable d)
	{ this.drawable = d; }
	
	@Override
	public PVector<SketchNode>
	getNodes()
	{ return nodes; }
	
	@Override
	public PVector<SketchChamber>
	getChambers()
	{ return chambers; }
	
	@Override
	public Context
	getContext()
	{
		return drawable.getConfig().getContext();
	}
	
	@Override
	public SketchDeviceConfig
	getConfig()
	{
		return drawable.getConfig();
	}
	
	@Override
	public SnapStack.Provider
	getGridSnapProvider()
	{ return drawable.getGrid(); }
	
	public void
	draw(Canvas canvas, QueryableMatrix drawMatrix, RectF viewRect)
	{
		SketchState<?> st = getState();
		StateHandler<?> handler = st.getHandler();
		
		String exclude_id = "";
		// The chamber being edited is skipped here. Drawing order is chambers, then the current
		// state, then nodes on top.
		if (st.getHandler() instanceof EditChamberHandler)
			exclude_id = ((EditChamberHandler)st.getHandler()).getChamberId();
		
		for (SketchChamber ch : chambers)
		{
			if (ch.id.equals(exclude_id))
				continue;
			ch.draw(canvas, drawMatrix, viewRect);
		}
		
		st.draw(canvas, drawMatrix, viewRect);
		
		String node_id = null;
		if (handler instanceof EditNodeHandler)
			node_id = ((EditNodeHandler)handler).getNode().getId();
		for (SketchNode n : nodes)
		{
			// Only the node under an EditNodeHandler is skipped; otherwise every node is drawn.
			if (!n.getId().equals(node_id))
				n.draw(canvas, drawMatrix, viewRect);
		}
	}
	
	@Override
	public void
	pushState(SketchState<?> state)
	{
		// Pushing after an undo drops the redo entries; for example, position 1 of 4 entries keeps
		// only entries 0 and 1.
		if (history_position != history.size() - 1)
			history.subList(history_position + 1, history.size()).clear();
		
		// An equivalent state replaces the current entry, so repeated equivalent pushes do not
		// lengthen the undo list.
		if (getState().isEquivalent(state))
			history.set(history_position, state);
		else
		{
			history.add(state);
			++history_position;
		}
		
		drawable.invalidateSelf();
		setChanged(); notifyObservers();
	}
	
	@Override
	public void
	invalidate()
	{
		drawable.invalidateSelf();
	}
	
	@Override
	public float
	captureBaseScale()
	{ return 1/drawable.getScale(); }
	
	public float
	getBaseScale()
	{
		return getState().getBaseScale();
	}
	
	public JSONObject
	serialize(SketchDeviceConfig config)
	{
		// Only the current state is finished and written; earlier history is not serialized.
		getState().finish();
		return getState().serialize(config);
	}
	
	public JSONArray
	serializeNodes()
	{
		JSONArray ret = new JSONArray();
		for (SketchNode e : nodes)
			ret.put(e.getData());
		return ret;
	}
	
	public RectF
	getBounds()
	{
		// Starts from the current state's bounds, then grows to cover every node and chamber.
		getState().computeBounds(stateBounds);
		
		for (SketchNode node : nodes)
			EnDrawUtil.unionRect(stateBounds, node.getBounds());
		
		for (SketchChamber chamber : chambers)
			EnDrawUtil.unionRect(stateBounds, chamber.getBounds());
		
		return stateBounds;
	}
	
	public void
	undo()
	{
		if (history_position > 0)
		{
			--history_position;
			drawable.invalidateSelf();
			setChanged(); notifyObservers();
		}
	}
	
	public void
	redo()
	{
		if (history_position < history.size() - 1)
		{
			++history_position;
			drawable.invalidateSelf();
			setChanged(); notifyObservers();
		}
	}
	
	public boolean
	hasUndo()
	{ return history_position > 0; }
	
	public boolean
	hasRedo()
	{ return history_position < history.size()-1; }
	
	@Override
	public void showDialog(DialogFragment fragment)
	{ drawable.showDialog(fragment); }
	
	@Override
	public void
	trigger(Object... args)
	{
		drawable.trigger(args);
	}
}
