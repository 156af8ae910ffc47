/*
 * Edits a polyline sketch path in place by touch: the user can drag a vertex, drag a segment's
 * midpoint to insert a new vertex, drag the whole line, or drop a vertex onto a neighbour to
 * remove it. The immutable EditLineState holds the paint, the vertices and the derived midpoints,
 * and each gesture that changes them pushes a new state to the owner on ACTION_UP. Between down
 * and up, transient fields (pointIndex, midpointIndex, isDragging and the drag points) record the
 * active gesture, and draw reads them to render a live preview. ACTION_DOWN must come first
 * because it picks the mode and records the snap offsets that MOVE and UP rely on, and finish
 * writes the edited path back into the layer of the original hit.
 */
package com.jalriro.model.sketch.state;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;

import com.jalriro.R;
import com.jalriro.linalg.LinAlgUtil;
import com.jalriro.linalg.LineSegment;
import com.jalriro.model.sketch.SketchTouchSlop;
import com.jalriro.model.sketch.matrix.QueryableMatrix;
import com.jalriro.model.sketch.serializable.SerializablePath;
import com.jalriro.model.sketch.serializable.SerializablePathPaint;
import com.jalriro.model.sketch.shape.SketchPath;
import com.jalriro.model.sketch.shape.SketchShape;
import com.jalriro.model.sketch.state.util.PointHandle;
import com.jalriro.model.sketch.state.util.SnapStack;
import com.jalriro.util.JalriroError;

import java.util.ArrayList;
import java.util.List;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

/**
 * The handler state type is EditLineState, and hit supplies both the shape being edited and the
 * layer index it is re-added to in finish.
 */
public class EditLineHandler extends StateHandler<EditLineHandler.EditLineState> implements EditHandlerInterface {
   private static final String TAG = "EditLineHandler";
   /**
    * Sentinel for pointIndex and midpointIndex meaning no vertex or midpoint is being dragged.
    */
   private static final int INVALID_INDEX = -1;

   /**
    * Scratch path shared by draw and didTouch and rewound before each use, so neither allocates a
    * new Path per call.
    */
   final Path path = new Path();
   final PointF eventPoint = new PointF();
   final RectF downRect = new RectF();
   final PointF eventDown = new PointF();
   final PointF eventMove = new PointF();
   final PointF screenDown = new PointF();
   final PointF screenMove = new PointF();
   /**
    * eDToCx/eDToCy hold how far snapping shifts the vertex nearest the down point, and
    * eDoffX/eDoffY how far the down point sits from its own snapped position; e.g. if snapping
    * moves vertex (12,12) to (14,12), eDToC is (2,0). During a whole-line drag, MOVE snaps the
    * finger position and then adds both offsets.
    */
   float eDToCy, eDToCx, eDoffY, eDoffX;
   /**
    * Used only for the fill hit test in didTouch: touchClip is the slop square rounded to ints,
    * touchRegion the filled path clipped to it.
    */
   final Region touchRegion = new Region();
   final Region touchClip = new Region();
   final Matrix matrix = new Matrix();
   final PointF closestLinePointToDown = new PointF();
   final PointF closestGridToDown = new PointF();

   /**
    * isDragging marks a whole-line drag; didMove latches true once the finger has left the
    * screen-space slop since ACTION_DOWN.
    */
   boolean isDragging = false;
   boolean didMove = false;

   /**
    * Index of the segment whose midpoint is dragged; segment i runs from points[i] to points[i+1].
    */
   int midpointIndex = INVALID_INDEX;
   final PointF midpointDrag = new PointF();

   /**
    * Index of the vertex being dragged, with pointDrag as its current snapped position.
    */
   int pointIndex = INVALID_INDEX;
   final PointF pointDrag = new PointF();

   final SketchState.Hit<SketchPath> hit;
   final PointHandle pointHandle;
   /**
    * Drawn on vertices where dropping the dragged handle discards it: a dragged midpoint is not
    * inserted and a dragged vertex is deleted.
    */
   final PointHandle.Icon pointDeleteIcon;

   public EditLineHandler(StateOwner owner, SketchState.Hit<SketchPath> hit) {
      super(owner);
      this.hit = hit;
      pointHandle = new PointHandle(hit.shape.getPaint());
      // Resources come from the paint's own context, which is what loads the delete icon drawable.
      final Resources res = hit.shape.getPaint().getContext().getResources();
      this.pointDeleteIcon = new PointHandle.Icon(res.getDrawable(R.drawable.sketch_handle_delete));
   }

   @Override
   EditLineState getInitialState() {
      // Starts from the vertices of the hit shape's path, with midpoints derived from them.
      return EditLineState.fromPath(hit.shape);
   }

   @Override
   void draw(Canvas canvas, QueryableMatrix viewport, SketchState<EditLineState> state) {
      // Vertex handles are drawn only while idle; the preview path replaces the dragged vertex
      // with pointDrag and, for a midpoint drag, detours through midpointDrag.
      pointHandle.setColor(state.handlerState.paint);
      path.rewind();
      for (int i = 0; i < state.handlerState.points.size(); ++i) {
         final PointF point = (i == pointIndex)
                 ? pointDrag
                 : state.handlerState.points.get(i);

         // With any gesture active, vertex handles are hidden so only the preview and drop targets
         // show.
         if (!isDragging && pointIndex == INVALID_INDEX && midpointIndex == INVALID_INDEX) {
            pointHandle.drawPoint(canvas, viewport, point);
         }

         if (i == 0) {
            path.moveTo(point.x, point.y);
         } else {
            path.lineTo(point.x, point.y);
         }

         // Adding midpointDrag after vertex i and before the next iteration's lineTo makes the
         // preview run i -> new point -> i+1.
         if (i == midpointIndex) {
            path.lineTo(midpointDrag.x, midpointDrag.y);
         }
      }

      // A whole-line drag translates the finished preview by the finger's offset from the down
      // point rather than moving each vertex.
      if (isDragging) {
         matrix.reset();
         matrix.postTranslate(eventMove.x - eventDown.x, eventMove.y - eventDown.y);
         path.transform(matrix);
      }
      pointHandle.drawPath(canvas, viewport, path, PointHandle.BG_ALPHA_NORMAL);

      // Idle shows the midpoint handles; a midpoint drag marks both endpoints of its segment as
      // drop targets; a vertex drag marks only the neighbours that exist, so the first and last
      // vertex have one each.
      if (!isDragging && pointIndex == INVALID_INDEX && midpointIndex == INVALID_INDEX) {
         for (PointF midpoint : state.handlerState.midpoints) {
            pointHandle.drawPoint(canvas, viewport, midpoint, PointHandle.POINT_SMALL);
         }
      } else if (midpointIndex != INVALID_INDEX) {
         pointHandle.drawIcon(canvas, viewport, state.handlerState.points.get(midpointIndex), pointDeleteIcon);
         pointHandle.drawIcon(canvas, viewport, state.handlerState.points.get(midpointIndex + 1), pointDeleteIcon);
         pointHandle.drawPoint(canvas, viewport, midpointDrag, PointHandle.POINT_NORMAL);
      } else if (pointIndex != INVALID_INDEX) {
         if (pointIndex > 0) {
            pointHandle.drawIcon(canvas, viewport, state.handlerState.points.get(pointIndex - 1), pointDeleteIcon);
         }
         if (pointIndex < state.handlerState.points.size() - 1) {
            pointHandle.drawIcon(canvas, viewport, state.handlerState.points.get(pointIndex + 1), pointDeleteIcon);
         }
      }

   }

   /**
    * Hit test in sketch coordinates against a square of half-width slop around (x,y); e.g. slop 10
    * at (50,50) gives (40,40)-(60,60). With fewer than two points no segment is tested.
    */
   boolean didTouch(SketchTouchSlop slop, SketchState<EditLineState> state, float x, float y) {
      downRect.set(x, y, x, y);
      downRect.inset(-slop.getSketchTouchSlop(), -slop.getSketchTouchSlop());

      for (int i = 0; i < state.handlerState.points.size() - 1; ++i) {
         if (LineSegment.intersectRect(state.handlerState.points.get(i), state.handlerState.points.get(i + 1), downRect)) {
            return true;
         }
      }

      // For a filled shape, touching inside the fill also counts; Path fills as if closed, so the
      // region is the polygon's interior.
      if (state.handlerState.paint.hasFill()) {
         path.rewind();
         for (int i = 0; i < state.handlerState.points.size(); ++i) {
            final PointF point = state.handlerState.points.get(i);
            if (i == 0) {
               path.moveTo(point.x, point.y);
            } else {
               path.lineTo(point.x, point.y);
            }
         }
         touchClip.set(Math.round(downRect.left), Math.round(downRect.top),
                 Math.round(downRect.right), Math.round(downRect.bottom));
         // Region.setPath returns true when the clipped region is non-empty, meaning the slop
         // square overlaps the fill.
         if (touchRegion.setPath(path, touchClip)) {
            return true;
         }
      }

      return false;
   }

   @Override
   boolean touch(SketchTouchSlop slop, MotionEvent screenEvent, MotionEvent event, SketchState<EditLineState> state) {
      // eventPoint is refreshed from every event before the switch, so MOVE and UP branches read
      // the current finger position from it.
      eventPoint.set(event.getX(), event.getY());
      switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Finds the vertex nearest the finger; the strict comparison keeps the earlier vertex
            // on a tie.
            float closestDistance = Float.POSITIVE_INFINITY;
            PointF closestPoint = null;
            for (PointF point : state.handlerState.points) {
               final float distance = SketchTouchSlop.distance(eventPoint.x, eventPoint.y, point.x, point.y);
               if (distance < closestDistance) {
                  closestDistance = distance;
                  closestPoint = point;
               }
            }

            // Snapping a copy of the nearest vertex and diffing with the original records how far
            // snapping would shift the line.
            closestLinePointToDown.set(closestPoint);
            SnapStack.snap(this.pointHandle, slop, closestLinePointToDown,
                    15.0F, owner.getGridSnapProvider(), state, state.handlerState);
            eDToCy = closestLinePointToDown.y - closestPoint.y;
            eDToCx = closestLinePointToDown.x - closestPoint.x;

            // The down point is snapped separately so the grip offset between finger and grid is
            // kept while dragging.
            closestGridToDown.set(eventPoint);
            SnapStack.snap(this.pointHandle, slop, closestGridToDown, 15.0F,
                    owner.getGridSnapProvider(), state, state.handlerState);
            eDoffY = eventPoint.y - closestGridToDown.y;
            eDoffX = eventPoint.x - closestGridToDown.x;

            eventDown.set(eventPoint);
            eventMove.set(eventPoint);
            screenDown.set(screenEvent.getX(), screenEvent.getY());
            screenMove.set(screenDown);
            isDragging = false;
            didMove = false;
            pointIndex = INVALID_INDEX;
            midpointIndex = INVALID_INDEX;

            // Vertices are checked last to first, so where handles overlap the later vertex wins,
            // and vertices take precedence over midpoints, which use a larger radius of 20.
            for (int i = state.handlerState.points.size() - 1; i >= 0; --i) {
               final PointF point = state.handlerState.points.get(i);
               if (pointHandle.didTouch(slop, point, eventPoint, 15.0F)) {
                  pointIndex = i;
                  pointDrag.set(eventPoint);
                  owner.invalidate();
                  return true;
               }
            }

            for (int i = state.handlerState.midpoints.size() - 1; i >= 0; --i) {
               final PointF midpoint = state.handlerState.midpoints.get(i);
               if (pointHandle.didTouch(slop, midpoint, eventPoint, 20.0F)) {
                  midpointIndex = i;
                  midpointDrag.set(eventPoint);
                  owner.invalidate();
                  return true;
               }
            }

            // Only when no handle was hit does a touch on the line or fill start a whole-line
            // drag; otherwise break returns false and the event is not consumed.
            isDragging = didTouch(slop, state, eventDown.x, eventDown.y);
            if (isDragging) {
               owner.invalidate();
               return true;
            }
            break;

         case MotionEvent.ACTION_MOVE:
            eventMove.set(event.getX(), event.getY());
            screenMove.set(screenEvent.getX(), screenEvent.getY());

            // didMove stays true once set, until UP or CANCEL resets it.
            if (slop.didMove(screenDown, screenMove)) {
               didMove = true;
            }

            // eventMove is snapped and then shifted by both down offsets, which UP turns into the
            // line's translation.
            if (isDragging) {
               SnapStack.snap(this.pointHandle, slop, eventMove, 15.0F,
                       owner.getGridSnapProvider(), state, state.handlerState);
               eventMove.offset(eDoffX + eDToCx, eDoffY + eDToCy);
               owner.invalidate();
               return true;
            } else if (midpointIndex != INVALID_INDEX) {
               // Midpoint and vertex drags follow the finger directly, snapped, with no grip
               // offset.
               midpointDrag.set(eventPoint);
               SnapStack.snap(this.pointHandle, slop, midpointDrag, 15.0F,
                       owner.getGridSnapProvider(), state, state.handlerState);
               owner.invalidate();
               return true;
            } else if (pointIndex != INVALID_INDEX) {
               pointDrag.set(eventPoint);
               SnapStack.snap(this.pointHandle, slop, pointDrag, 15.0F,
                       owner.getGridSnapProvider(), state, state.handlerState);
               owner.invalidate();
               return true;
            }
            // Moves with no active gesture are still consumed and trigger a redraw.
            owner.invalidate();
            return true;

         case MotionEvent.ACTION_UP:
            // The last screen position is rechecked so a single jump between last MOVE and UP
            // still counts as movement.
            screenMove.set(screenEvent.getX(), screenEvent.getY());
            if (slop.didMove(screenDown, screenMove)) {
               didMove = true;
            }

            // Starts as the current state; the branches below may replace it, and DOWN leaves at
            // most one gesture mode set, so they do not compete.
            EditLineState newState = state.handlerState;
            // A line drag that never left the slop leaves the line in place.
            if (isDragging && didMove) {
               // The translation uses eventMove from the last MOVE, which already carries the
               // snapping offsets.
               final float dx = eventMove.x - eventDown.x;
               final float dy = eventMove.y - eventDown.y;
               newState = state.handlerState.offset(dx, dy);
            }

            if (midpointIndex != INVALID_INDEX) {
               // eventPoint is snapped in place and becomes the drop position.
               SnapStack.snap(this.pointHandle, slop, eventPoint, 15.0F,
                       owner.getGridSnapProvider(), state, state.handlerState);
               final boolean didInsert;
               // Keeps midpointIndex + 1 a valid vertex index before reading the segment's second
               // endpoint.
               if (midpointIndex >= state.handlerState.points.size() - 1) {
                  didInsert = false;
               } else {
                  final boolean didTouchFirst = pointHandle.didTouch(
                          slop, state.handlerState.points.get(midpointIndex), eventPoint, 20.0F);
                  final boolean didTouchSecond = pointHandle.didTouch(
                          slop, state.handlerState.points.get(midpointIndex + 1), eventPoint, 20.0F);
                  // Dropping onto either endpoint of the segment discards the insertion.
                  didInsert = !didTouchFirst && !didTouchSecond;
               }

               if (didInsert) {
                  // Inserts after vertex midpointIndex: points A,B,C with midpointIndex 1 become
                  // A,B,P,C.
                  newState = state.handlerState.insert(midpointIndex, eventPoint);
               }
            }

            // Vertex drop: the radius-20 neighbour check decides between deletion and moving.
            if (pointIndex != INVALID_INDEX) {
               SnapStack.snap(this.pointHandle, slop, eventPoint, 15.0F,
                       owner.getGridSnapProvider(), state, state.handlerState);
               final boolean didTouchPrevPoint;
               if (pointIndex > 0) {
                  didTouchPrevPoint = pointHandle.didTouch(
                          slop, state.handlerState.points.get(pointIndex - 1), eventPoint, 20.0F);
               } else {
                  didTouchPrevPoint = false;
               }

               final boolean didTouchNextPoint;
               if (pointIndex < state.handlerState.points.size() - 1) {
                  didTouchNextPoint = pointHandle.didTouch(
                          slop, state.handlerState.points.get(pointIndex + 1), eventPoint, 20.0F);
               } else {
                  didTouchNextPoint = false;
               }

               // Dropping a point onto a neighbouring point deletes it.
               if (didTouchPrevPoint || didTouchNextPoint) {
                  newState = state.handlerState.remove(pointIndex);
               } else {
                  newState = state.handlerState.replace(pointIndex, eventPoint);
               }
            }

            // A tap that hit no handle and not the line re-hit-tests the sketch: another shape
            // opens its editor, empty space returns to MoveHandler. newState is unchanged here, so
            // only this state is pushed.
            if (!didMove && !isDragging && midpointIndex == INVALID_INDEX && pointIndex == INVALID_INDEX) {
               final SketchState.Hit<? extends SketchShape> newHit = state.hit(slop, eventDown.x, eventDown.y, SketchState.HIT_SKETCH);
               if (newHit != null) {
                  owner.pushState(newHit.editState(owner, state));
               } else {
                  owner.pushState(state.setHandler(new MoveHandler(owner)));
               }
            }

            // Transient gesture fields are cleared before pushing so the next draw shows the idle
            // view.
            isDragging = false;
            didMove = false;
            midpointIndex = INVALID_INDEX;
            pointIndex = INVALID_INDEX;

            // Reference comparison works because every mutation method returns a new
            // EditLineState, so gestures with no edit push nothing.
            if (newState != state.handlerState) {
               owner.pushState(state.mutate().set(newState).build());
               owner.invalidate();
               return true;
            } else {
               return true;
            }

         case MotionEvent.ACTION_CANCEL:
            // Cancel drops the gesture and its preview without changing the state.
            isDragging = false;
            didMove = false;
            midpointIndex = INVALID_INDEX;
            pointIndex = INVALID_INDEX;
            return true;
      }
      // Actions other than down, move, up and cancel are left to other handlers.
      return false;
   }

   @Override
   SketchState<?> finish(SketchState<EditLineState> state) {
      // Writes the edited polyline back as a SketchPath at the original hit's layer index.
      return state.mutate()
              .add(hit.layerIndex, state.handlerState.asPath())
              .build();
   }

   @Override
   public String getMinibarDescription(Context context) {
      return context.getResources().getString(R.string.sketch_path_highlight_default);
   }

   @Override
   public String getMinibarButton(Context context) {
      // Null means this handler shows no minibar button, so the click handler below does nothing.
      return null;
   }

   @Override
   public void onMinibarButtonClick(SketchState<?> state) {

   }

   public int getStrokeColor(SketchState<?> state) {
      // Guards the downcast: a state whose handler state is of another type is reported as
      // nonfatal and yields 0.
      if (!(state.handlerState instanceof EditLineState)) {
         JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
         return 0;
      }
      return ((EditLineState) state.handlerState).paint.getForeground();
   }

   public int getFillColor(SketchState<?> state) {
      if (!(state.handlerState instanceof EditLineState)) {
         JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
         return 0;
      }
      return ((EditLineState) state.handlerState).paint.getBackground();
   }

   /**
    * Builds a new paint from the colours and pushes a state with the same points; the same
    * downcast guard applies.
    */
   public void replacePaint(SketchState<?> state, int strokeColor, int fillColor) {
      if (!(state.handlerState instanceof EditLineState)) {
         JalriroError.nonfatal(TAG, "illegal state downcast", new Throwable());
         return;
      }

      final SerializablePathPaint paint = SerializablePathPaint.create(owner.getContext(), strokeColor, fillColor);
      owner.pushState(((SketchState.Mutator) state.mutate()).set(((EditLineState) state.handlerState).replacePaint(paint)).build());
   }

   /**
    * Immutable snapshot of the edited line: midpoints[i] is the midpoint of points[i] and
    * points[i+1], so there is one fewer midpoint than points.
    */
   static class EditLineState implements SnapStack.Provider {
      final SerializablePathPaint paint;
      final PVector<PointF> points;
      final PVector<PointF> midpoints;

      private EditLineState(SerializablePathPaint paint, PVector<PointF> points, PVector<PointF> midpoints) {
         this.paint = paint;
         this.points = points;
         this.midpoints = midpoints;
      }

      /**
       * Derives midpoints from consecutive vertices; e.g. (0,0) and (4,2) give (2,1).
       */
      private EditLineState(SerializablePathPaint paint, ArrayList<PointF> pointsList) {
         this.paint = paint;
         final ArrayList<PointF> midpointsList = new ArrayList<>(pointsList.size() - 1);
         for (int i = 1; i < pointsList.size(); ++i) {
            midpointsList.add(LineSegment.midpoint(new PointF(), pointsList.get(i - 1), pointsList.get(i)));
         }
         this.points = TreePVector.from(pointsList);
         this.midpoints = TreePVector.from(midpointsList);
      }

      /**
       * Copies every point with pt placed after vertex index; clones keep the new state from
       * sharing PointF objects with the old one. An index outside the list inserts nothing.
       */
      EditLineState insert(int index, PointF pt) {
         final ArrayList<PointF> pointsList = new ArrayList<>(points.size() + 1);
         for (int i = 0; i < points.size(); ++i) {
            pointsList.add(LinAlgUtil.clone(points.get(i)));
            if (i == index) {
               pointsList.add(LinAlgUtil.clone(pt));
            }
         }

         return new EditLineState(paint, pointsList);
      }

      /**
       * Clones every point, using pt at position index.
       */
      EditLineState replace(int index, PointF pt) {
         final ArrayList<PointF> pointsList = new ArrayList<>(points.size());
         for (int i = 0; i < points.size(); ++i) {
            pointsList.add(LinAlgUtil.clone(i == index ? pt : points.get(i)));
         }

         return new EditLineState(paint, pointsList);
      }

      /**
       * Keeps the remaining PointF objects themselves, without cloning, in the new state.
       */
      EditLineState remove(int index) {
         final ArrayList<PointF> pointsList = new ArrayList<>(points.size());
         for (int i = 0; i < points.size(); ++i) {
            if (i != index) {
               pointsList.add(points.get(i));
            }
         }

         return new EditLineState(paint, pointsList);
      }

      /**
       * Builds translated copies; midpoints are recomputed by the constructor.
       */
      EditLineState offset(float x, float y) {
         final ArrayList<PointF> pointsList = new ArrayList<>(points.size());
         for (PointF point : points) {
            pointsList.add(new PointF(point.x + x, point.y + y));
         }

         return new EditLineState(paint, pointsList);
      }

      /**
       * Reuses both vectors as they are, since a paint change leaves the geometry unchanged.
       */
      EditLineState replacePaint(SerializablePathPaint paint) {
         return new EditLineState(paint, points, midpoints);
      }

      /**
       * Produces an open polyline: a Move to the first point then a Line to each later one, with
       * no closing action.
       */
      SketchPath asPath() {
         final ArrayList<SerializablePath.Action> actions = new ArrayList<>(points.size());
         for (int i = 0; i < points.size(); ++i) {
            final PointF point = points.get(i);
            actions.add(i == 0
                    ? new SerializablePath.Move(point)
                    : new SerializablePath.Line(point));
         }
         return new SketchPath(paint, new SerializablePath(actions));
      }

      @Override
      public List<SnapStack.SnapPoint> snapPoints(PointHandle pointHandle, SketchTouchSlop slop, PointF check, float extraRadius) {
         final ArrayList<SnapStack.SnapPoint> snap = new ArrayList<>();
         for (PointF pt : points) {
            if (pointHandle.snapPoint(slop, pt, 15.0F + extraRadius, check)) {
               snap.add(new SnapStack.SnapPoint(SnapStack.SnapPointType.SHAPE_LINE, pt));
            }
         }

         return snap;
      }

      /**
       * Keeps only point actions from the path; any other action is logged and skipped, so curves
       * lose their non-point actions.
       */
      static EditLineState fromPath(SketchPath path) {
         final ArrayList<PointF> points = new ArrayList<>(path.getPath().actionCount());
         for (SerializablePath.Action action : path.getPath().iterActions()) {
            if (action instanceof SerializablePath.PointAction) {
               points.add(((SerializablePath.PointAction) action).asPoint());
            } else {
               Log.e(TAG, "tried to edit non line shape: " + action.toString());
            }
         }

         return new EditLineState(path.getPaint(), points);
      }
   }
}
