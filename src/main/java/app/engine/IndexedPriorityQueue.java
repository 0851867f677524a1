/*
 * A binary min-heap priority queue in which each element sits in a HeapEntry holding the element
 * and its current slot, with a HashMap from element to entry so contains and remove find an
 * element without scanning. offer appends and sifts up, poll moves the last entry to the root and
 * sifts down, and remove fills the hole with the last entry and sifts whichever way is needed.
 * Both sift methods keep each entry's index equal to its slot. A separate static method evaluates
 * a keyframe curve at a time, caching the current segment and its coefficients on the curve.
 */
package app.engine;

import app.layout.TextRun;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class IndexedPriorityQueue extends AbstractQueue {

   /**
    * Entries in slots 0 to size-1 form the heap, where no entry orders after either of its
    * children; each entry's index equals its slot, which remove relies on.
    */
   public HeapEntry[] heap;
   public int size;
   /**
    * Raised by offer, poll and remove; the iterator is handed its value when created.
    */
   public int modCount = 0;
   /**
    * Maps each element to its entry, so duplicates are detected by equals and hashCode and
    * contains needs no scan.
    */
   public final HashMap indexMap;
   /**
    * When null, elements are cast to Comparable and compared by natural ordering.
    */
   public final SortComparator comparator;

   public IndexedPriorityQueue(int capacity, SortComparator comparator) {
      this.heap = new HeapEntry[capacity];
      this.indexMap = new HashMap();
      this.comparator = comparator;
   }

   /**
    * Returns the curve's value at time; an empty curve, or a time for which no segment is cached
    * or found, gives 0.
    */
   public static float evaluateCurve(FloatCurve curve, float time) {
      int returnKeyValue = 1;
      if (curve.getKeyframeCount() != 0) {
         Keyframe[] keyframes = curve.keyframes;
         int stepped = 0;
         Keyframe first = keyframes[0];
         float firstTime = first.time;
         SortDirection constant = SortDirection.FIRST;
         // Before the first key the value is held at the first key's value when startKeyframe is
         // FIRST; any other setting is sampled by TextRun.sampleCurve with true, and the case
         // after the last key mirrors this with false.
         if (time < firstTime) {
            return curve.startKeyframe == constant ? first.value : TextRun.sampleCurve(curve, time, true);
         }
         if (time > keyframes[curve.getKeyframeCount() - 1].time) {
            return curve.endKeyframe == constant ? curve.keyframes[curve.getKeyframeCount() - 1].value : TextRun.sampleCurve(curve, time, false);
         }
         int index = curve.currentIndex;
         // reuse the cached segment while it still contains the time
         cached: {
            if (index >= 0) {
               Keyframe current = curve.keyframes[index];
               if (current.time <= time) {
                  Keyframe next = current.next;
                  if (next == null || next.time > time) {
                     break cached;
                  }
               }
            }
            // A new segment is searched for only within minTime to maxTime; outside that range the
            // index becomes -1 and the method returns 0.
            if (time >= curve.minTime && time <= curve.maxTime) {
               int count = curve.getKeyframeCount();
               int found = curve.currentIndex;
               if (count > 0) {
                  // binary search for the segment that holds the time
                  int high = count - 1;
                  int low = 0;
                  do {
                     // For keys at 0, 10, 20, 30 and time 15: mid 1 holds 10, 15 is later, low
                     // becomes 2, and 15 is before 20, so found is 1. At time 5, mid steps back to
                     // 0 and 5 lies after 0, so found is 0. A time equal to a key's time selects
                     // that key.
                     int mid = high + low >> 1;
                     Keyframe[] frames = curve.keyframes;
                     float midTime = frames[mid].time;
                     if (time < midTime) {
                        mid--;
                        if (!(time > frames[mid].time)) {
                           high = mid;
                           continue;
                        }
                     } else if (!(time <= midTime)) {
                        low = mid + 1;
                        if (!(time < frames[low].time)) {
                           continue;
                        }
                     }
                     found = mid;
                     break;
                  } while (low <= high);
               }
               // Moving to another segment marks the curve dirty so the coefficients below are
               // rebuilt for it.
               if (found != curve.currentIndex) {
                  curve.currentIndex = found;
                  curve.dirty = true;
               }
               index = curve.currentIndex;
            } else {
               index = -1;
            }
         }
         Keyframe keyframe;
         if (index >= 0) {
            Keyframe[] frames = curve.keyframes;
            if (index < frames.length) {
               keyframe = frames[index];
            } else {
               keyframe = null;
            }
         } else {
            keyframe = null;
         }
         if (keyframe == null) {
            return 0.0F;
         }
         float outTangentX = keyframe.outTangentX;
         // Both tangent parts at zero leave returnKeyValue at 1, so the key's own value is
         // returned flat across the segment; both at Float.MAX_VALUE mark a step key.
         if (outTangentX != 0.0 || keyframe.outTangentY != 0.0) {
            if (outTangentX == Float.MAX_VALUE && Float.MAX_VALUE == keyframe.outTangentY) {
               // step key: hold the value until the next keyframe
               stepped = 1;
               returnKeyValue = 0;
            } else {
               Keyframe next = keyframe.next;
               // The last key has no following segment and returns its own value.
               if (next != null) {
                  // Coefficients are rebuilt only when dirty, so repeated calls within one segment
                  // reuse them.
                  if (curve.dirty) {
                     float startTime = keyframe.time;
                     float startValue = keyframe.value;
                     // Control points lie one third of a tangent away from each key: with a start
                     // key at (0,0) and outTangent (3,6), control1 is (1,2).
                     float control1Time = outTangentX * 0.33333334F + startTime;
                     float control1Value = keyframe.outTangentY * 0.33333334F + startValue;
                     float endTime = next.time;
                     float endValue = next.value;
                     float control2Time = endTime - next.inTangentX * 0.33333334F;
                     float control2Value = endValue - next.inTangentY * 0.33333334F;
                     if (curve.usesBezier) {
                        float span = endTime - startTime;
                        // A zero-length segment leaves the previous coefficients in place but
                        // still clears dirty.
                        if (span != 0.0) {
                           float[] handles = new float[2];
                           // Handle times become fractions of the span; handles at exactly one
                           // third and two thirds set linearTiming, whose timing cubic is the
                           // identity, so no root solving is needed later.
                           float handle1 = (control1Time - startTime) / span;
                           handles[0] = handle1;
                           float handle2 = (control2Time - startTime) / span;
                           handles[1] = handle2;
                           curve.linearTiming = handle1 == 0.33333334F && 0.6666667F == handle2;
                           double handle1Wide = handle1;
                           // The first handle may not precede the segment start, and the second
                           // may not pass its end.
                           if (handle1Wide < 0.0) {
                              handles[0] = 0.0F;
                           }
                           double handle2Wide = handle2;
                           if (handle2Wide > 1.0) {
                              handles[1] = 1.0F;
                           }
                           float clamped1 = handles[0];
                           // If a handle still lies on the wrong side, the second handle is
                           // mirrored to 1 minus itself so both are measured from their own key,
                           // clamped at 0, and mirrored back at the end.
                           if (clamped1 > 1.0 || handles[1] < 0.0F) {
                              float mirrored = handles[1] = 1.0F - handles[1];
                              if (clamped1 < 0.0F) {
                                 handles[0] = 0.0F;
                              }
                              if (mirrored < 0.0F) {
                                 handles[1] = 0.0F;
                              }
                              float cp1 = handles[0];
                              if (cp1 > 1.0F || handles[1] > 1.0F) {
                                 float cp2 = handles[1];
                                 double cp2Wide = cp2;
                                 float shifted = cp1 - 2.0F;
                                 float epsilon = CurveMath.epsilon;
                                 // When the quadratic expression in the two handles plus epsilon
                                 // is positive, the second handle is pulled inside the roots that
                                 // the first handle gives; once the first reaches 4/3, both are
                                 // instead pinned just below 4/3 and 1/3.
                                 if ((float) ((cp2Wide - 2.0) * cp2Wide + 1.0 + (cp2 + shifted) * cp1) + epsilon > 0.0F) {
                                    if (epsilon + cp1 < 1.3333334F) {
                                       float reduced = cp1 - 1.0F;
                                       float root = (float) Math.sqrt(shifted * shifted - reduced * reduced * 4.0F);
                                       float negated = -shifted;
                                       float upper = (negated + root) * 0.5F;
                                       float current = handles[1];
                                       if (current + epsilon > upper) {
                                          handles[1] = upper - epsilon;
                                       } else {
                                          float lower = (negated - root) * 0.5F + epsilon;
                                          if (current < lower) {
                                             handles[1] = lower;
                                          }
                                       }
                                    } else {
                                       handles[0] = 1.3333334F - epsilon;
                                       handles[1] = 0.33333334F - epsilon;
                                    }
                                 }
                              }
                              handles[1] = 1.0F - handles[1];
                           }
                           float adjusted1 = handles[0];
                           // A moved handle keeps its tangent's slope: the value offset is scaled
                           // by the same ratio as the time offset, so halving a handle's time
                           // halves its value offset.
                           if (adjusted1 != handle1 && 0.0 != handle1Wide) {
                              control1Value = (control1Value - startValue) * adjusted1 / handle1 + startValue;
                           }
                           float adjusted2 = handles[1];
                           if (adjusted2 != handle2 && handle2Wide != 1.0) {
                              control2Value = (float) (endValue - (1.0 - adjusted2) * (endValue - control2Value) / (1.0 - handle2Wide));
                           }
                           curve.segmentStart = startTime;
                           curve.segmentEnd = endTime;
                           // Power-basis form of the cubic Bezier with time control points 0, a1,
                           // a2 and 1: coeff1 is 3a1, coeff2 is 3(a2-2a1) and coeff3 is 1-3a2+3a1.
                           // With a1 at 1/3 and a2 at 2/3 this gives 1, 0 and 0, the identity.
                           float timeLinear = adjusted1 - 0.0F;
                           float timeStep = adjusted2 - adjusted1;
                           float timeQuadratic = timeStep - timeLinear;
                           curve.coeff3 = 1.0F - adjusted2 - timeStep - timeQuadratic;
                           curve.coeff2 = timeQuadratic + timeQuadratic + timeQuadratic;
                           curve.coeff1 = timeLinear + timeLinear + timeLinear;
                           curve.coeff0 = 0.0F;
                           // The value coefficients follow the same pattern from startValue,
                           // control1Value, control2Value and endValue.
                           float valueLinear = control1Value - startValue;
                           float valueStep = control2Value - control1Value;
                           float valueQuadratic = valueStep - valueLinear;
                           curve.valueCoeff3 = endValue - control2Value - valueStep - valueQuadratic;
                           curve.valueCoeff2 = valueQuadratic + valueQuadratic + valueQuadratic;
                           curve.valueCoeff1 = valueLinear + valueLinear + valueLinear;
                           curve.valueCoeff0 = startValue;
                        }
                     } else {
                        // cubic hermite segment
                        curve.segmentStart = startTime;
                        // Here coeff0 is the cubic term, coeff1 the quadratic, coeff2 the start
                        // slope and coeff3 the start value, all in time minus segmentStart. From
                        // (0,0) to (10,10) with both slopes 1, both tangents and the rise are 10,
                        // so coeff0 and coeff1 are 0 and the segment is a straight line.
                        float span = endTime - startTime;
                        float rise = endValue - startValue;
                        float control1Offset = control1Time - startTime;
                        float startSlope;
                        // A zero-length handle gives a flat tangent instead of a division by zero.
                        if (control1Offset != 0.0) {
                           startSlope = (control1Value - startValue) / control1Offset;
                        } else {
                           startSlope = 0.0F;
                        }
                        float control2Offset = endTime - control2Time;
                        float inverseSpanSquared = 1.0F / (span * span);
                        float startTangent = startSlope * span;
                        float endTangent = (0.0 != control2Offset ? (endValue - control2Value) / control2Offset : 0.0F) * span;
                        curve.coeff0 = (endTangent + startTangent - rise - rise) * inverseSpanSquared / span;
                        curve.coeff1 = (rise + rise + rise - startTangent - startTangent - endTangent) * inverseSpanSquared;
                        curve.coeff2 = startSlope;
                        curve.coeff3 = startValue;
                     }
                     curve.dirty = false;
                  }
                  returnKeyValue = 0;
               } else {
                  returnKeyValue = 1;
               }
               stepped = 0;
            }
         }
         if (returnKeyValue != 0) {
            return keyframe.value;
         }
         if (stepped != 0) {
            // A step key gives its own value only at its exact time; later in the segment it
            // returns the next key's value, or its own when it is the last key.
            if (keyframe.time != time) {
               Keyframe following = keyframe.next;
               if (following != null) {
                  return following.value;
               }
            }
            return keyframe.value;
         }
         if (curve.usesBezier) {
            float start = curve.segmentStart;
            float progress;
            // Exact segment ends map straight to 0 and 1, avoiding rounding in the division.
            if (start == time) {
               progress = 0.0F;
            } else {
               float end = curve.segmentEnd;
               if (end == time) {
                  progress = 1.0F;
               } else {
                  progress = (time - start) / (end - start);
               }
            }
            if (!curve.linearTiming) {
               // solve the timing polynomial for the bezier parameter
               float[] coefficients = CurveMath.coefficients;
               coefficients[3] = curve.coeff3;
               coefficients[2] = curve.coeff2;
               coefficients[1] = curve.coeff1;
               // Subtracting progress turns the timing cubic into an equation whose root is the
               // Bezier parameter for this time. CurveMath's arrays are shared static scratch
               // space reused on every call.
               coefficients[0] = curve.coeff0 - progress;
               float[] roots = CurveMath.roots;
               roots[0] = 0.0F;
               roots[1] = 0.0F;
               roots[2] = 0.0F;
               roots[3] = 0.0F;
               roots[4] = 0.0F;
               // Only a single reported root is taken; any other count falls back to parameter 0.
               if (PolynomialSolver.findRoots(coefficients, 3, true, true, roots) == 1) {
                  progress = roots[0];
               } else {
                  progress = 0.0F;
               }
            }
            float linear = curve.valueCoeff1;
            float quadratic = curve.valueCoeff2;
            return ((curve.valueCoeff3 * progress + quadratic) * progress + linear) * progress + curve.valueCoeff0;
         }
         // Hermite segments are evaluated directly on the time offset with Horner's rule.
         float offset = time - curve.segmentStart;
         float constantTerm = curve.coeff3;
         float quadraticTerm = curve.coeff1;
         return ((curve.coeff0 * offset + quadraticTerm) * offset + curve.coeff2) * offset + constantTerm;
      }
      return 0.0F;
   }

   /**
    * Moves the entry at position toward the root while it orders strictly before its parent,
    * shifting each parent down one slot and updating its index; the entry is written once at its
    * final slot, and an equal parent stops the move.
    */
   public final void siftUp(int position) {
      HeapEntry entry = this.heap[position];

      while (position > 0) {
         // Computes (position-1)/2 with an unsigned shift: slot 5 has parent 2, and slot 1 has
         // parent 0.
         int parent = position - 1 >>> 1;
         HeapEntry parentEntry = this.heap[parent];
         if (this.comparator != null ? this.comparator.compare(entry.value, parentEntry.value) >= 0 : ((Comparable)entry.value).compareTo(parentEntry.value) >= 0) {
            break;
         }

         this.heap[position] = parentEntry;
         parentEntry.index = position;
         position = parent;
      }

      this.heap[position] = entry;
      entry.index = position;
   }

   /**
    * Moves the entry at position toward the leaves while a child orders strictly before it,
    * following the smaller child, the left one on ties.
    */
   public final void siftDown(int position) {
      HeapEntry entry = this.heap[position];
      // Slots below size/2 are exactly those with at least a left child: with size 5, slots 0 and
      // 1.
      int half = this.size >>> 1;

      int child;
      while (position < half) {
         child = (position << 1) + 1;
         HeapEntry childEntry = this.heap[child];
         int right = child + 1;
         HeapEntry rightEntry = this.heap[right];
         // The right child is chosen only when it exists and orders strictly before the left one.
         if (this.comparator != null
            ? right < this.size && this.comparator.compare(childEntry.value, rightEntry.value) > 0
            : right < this.size && ((Comparable)childEntry.value).compareTo(rightEntry.value) > 0) {
            child = right;
            childEntry = rightEntry;
         }

         if (this.comparator != null ? this.comparator.compare(entry.value, childEntry.value) <= 0 : ((Comparable)entry.value).compareTo(childEntry.value) <= 0) {
            break;
         }

         this.heap[position] = childEntry;
         childEntry.index = position;
         position = child;
      }

      this.heap[position] = entry;
      entry.index = position;
   }

   @Override
   public final boolean contains(Object element) {
      return this.indexMap.containsKey(element);
   }

   @Override
   public final Iterator iterator() {
      com.google.android.gms.internal.measurement.W1_2 iterator = new com.google.android.gms.internal.measurement.W1_2();
      iterator.b = 0;
      iterator.c = this.modCount;
      iterator.d = this;
      return iterator;
   }

   @Override
   public final boolean offer(Object element) {
      // An element already present, by equals, is rejected rather than queued twice.
      if (this.indexMap.containsKey(element)) {
         throw new IllegalArgumentException("");
      } else {
         this.modCount++;
         int position = this.size;
         this.size++;
         // Capacity grows to twice plus one, so an initial capacity of 0 becomes 1 and 4 becomes
         // 9.
         if (position >= this.heap.length) {
            this.heap = Arrays.copyOf(this.heap, (this.heap.length << 1) + 1);
         }

         // The first element goes straight into the root with nothing to sift.
         if (position == 0) {
            this.heap[0] = new HeapEntry(0, element);
            this.indexMap.put(element, this.heap[0]);
         } else {
            this.heap[position] = new HeapEntry(position, element);
            this.indexMap.put(element, this.heap[position]);
            this.siftUp(position);
         }

         return true;
      }
   }

   @Override
   public final Object peek() {
      // Returns null when empty; otherwise the root, which holds the least element.
      return this.size == 0 ? null : this.heap[0].value;
   }

   @Override
   public final Object poll() {
      if (this.size == 0) {
         return null;
      } else {
         this.modCount++;
         Object head = this.heap[0].value;
         this.indexMap.remove(head);
         int last = this.size - 1;
         this.size = last;
         // Removing the only element just clears its slot; otherwise the last entry fills the root
         // and sinks, and the vacated slot is nulled so the array keeps no reference to it.
         if (last == 0) {
            this.heap[last] = null;
         } else {
            this.heap[0] = this.heap[last];
            this.heap[0].index = 0;
            this.heap[last] = null;
            this.siftDown(0);
         }

         return head;
      }
   }

   @Override
   public final boolean remove(Object element) {
      // The map lookup gives the entry's slot directly, so removal costs a sift rather than a
      // scan; an unknown element returns false without changing modCount.
      HeapEntry removed = (HeapEntry)this.indexMap.remove(element);
      if (removed == null) {
         return false;
      } else {
         this.modCount++;
         int last = this.size - 1;
         this.size = last;
         if (last == removed.index) {
            this.heap[last] = null;
         } else {
            HeapEntry moved = this.heap[last];
            this.heap[last] = null;
            this.heap[removed.index] = moved;
            moved.index = removed.index;
            // The moved last entry may belong above or below the hole. If siftDown leaves it in
            // place it may still order before the hole's parent and must rise: in [1,5,2,6,7,3],
            // removing 6 puts 3 into slot 3, which then moves above 5.
            this.siftDown(removed.index);
            if (moved == this.heap[removed.index]) {
               this.siftUp(removed.index);
            }
         }

         return true;
      }
   }

   @Override
   public final int size() {
      return this.size;
   }

   @Override
   public final Object[] toArray() {
      // The inherited toArray walks the iterator in heap order; sorting returns the elements in
      // queue order, least first.
      Object[] elements = super.toArray();
      if (this.comparator != null) {
         Arrays.sort(elements, this.comparator);
      } else {
         Arrays.sort(elements);
      }

      return elements;
   }
}
