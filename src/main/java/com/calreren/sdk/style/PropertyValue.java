/*
 * Holds one attribute of a scene node, either as a constant or as an expression evaluated against
 * the owning component, and keeps int and double caches of it. Static factories build instances,
 * and the getters all go through evaluate, which runs the expression again, lazily or not at all
 * depending on the calling getter, then coerces the result by valueType. Setters and update
 * compare new values through hasChanged, record the time and call notifyChanged. notifyChanged
 * maps the attribute id to queued UI, bounds, navigation or replicator work and then tells the
 * node's observers. A static flag and the per-instance suspended and cleared flags turn that
 * notification off.
 */
package com.calreren.sdk.style;

import android.view.View;

import com.calreren.sdk.action.AdjustBoundsAction;
import com.calreren.sdk.action.AdjustUiAction;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.action.ReplaceReplicatorAction;
import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.expression.ExpressionEvaluator;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.ArcShape;
import com.calreren.sdk.scene.BackgroundImage;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.DelayAction;
import com.calreren.sdk.scene.Element;
import com.calreren.sdk.scene.Gradient;
import com.calreren.sdk.scene.Node;
import com.calreren.sdk.scene.ReplicationBox;
import com.calreren.sdk.scene.TextComponent;
import com.calreren.sdk.scene.UrlElement;
import com.calreren.sdk.ui.view.ArcProgressView;
import com.calreren.sdk.ui.view.JGOWebView;
import com.calreren.sdk.ui.view.RoundedGradientView;

import java.util.Date;

import org.json.simple.JSONArray;

public class PropertyValue {
   /**
    * Owning node; cast to Component wherever its node type is 0, and set to null by clear.
    */
   Node node;
   private int attributeId;
   /**
    * Selects the coercion in every switch: 0 boolean, 1 component or SDK object, 2 Date, 3 double,
    * 4 int, 5 raw object, 6 string.
    */
   private int valueType;
   private Object value;
   /**
    * Int cache starting at Integer.MIN_VALUE; filled by ofValue, setInt, updateInt, evaluate and
    * resolveIntValue.
    */
   private int intValue = Integer.MIN_VALUE;
   /**
    * Double cache starting at NaN; filled by ofValue, setValue(double) and evaluate.
    */
   private double doubleValue = Double.NaN;
   /**
    * Time in milliseconds of the last accepted change; update discards its result when the current
    * time is below it.
    */
   private long timestamp;
   /**
    * Set only by clear; once set, notifyChanged does nothing, and copy does not carry it over.
    */
   private boolean cleared;
   String expression;
   /**
    * True for fixed values; when false, the getters evaluate expression instead of relying on
    * value.
    */
   boolean constant;
   /**
    * While set, notifyChanged returns at once, so accepted changes are stored without queued work
    * or observer calls.
    */
   private boolean suspended;
   boolean enabled;
   /**
    * Only stored and reported through isLocked; copy does not carry it over.
    */
   private boolean locked;
   /**
    * Keyword flags set by ofExpression; together with percent, at most one of them is true for an
    * instance.
    */
   boolean auto;
   boolean proportional;
   boolean percent;
   boolean left;
   boolean right;
   boolean center;
   boolean top;
   boolean middle;
   boolean bottom;
   /**
    * Shared by all instances; while true, no instance queues actions or notifies observers.
    */
   public static boolean globalDisabled = false;

   static {
      PropertyValue.class.getSimpleName();
   }

   /**
    * Null-tolerant wrapper around copy.
    */
   public static PropertyValue copyOf(PropertyValue value) {
      return value == null ? null:value.copy();
   }

   /**
    * Builds a constant. For valueType 3 and 4 the double or int cache is filled here, so
    * getDoubleValue and getIntValue work without evaluation; other types leave the caches at NaN
    * and Integer.MIN_VALUE.
    */
   public static PropertyValue ofValue(Node node, int valueType, Object value, int attributeId) {
      PropertyValue pv = new PropertyValue();
      pv.attributeId = attributeId;
      pv.node = node;
      pv.valueType = valueType;
      pv.constant = true;
      pv.value = value;
      pv.expression = null;
      switch (valueType) {
         case 3:
            pv.doubleValue = CommonUtils.toDouble(value);
            break;
         case 4:
            pv.intValue = CommonUtils.toInt(value);
      }

      return pv;
   }

   /**
    * Strings that StringUtils.isDimensionValue accepts for the attribute become expressions; every
    * other value is coerced and becomes a constant through ofValue.
    */
   public static PropertyValue ofCoerced(Node node, int valueType, Object value, Object defaultValue, int attributeId) {
      if (value != null && value instanceof String && StringUtils.isDimensionValue((String)value, attributeId)) {
         return ofExpression(node, valueType, (String)value, attributeId);
      } else {
         // Types 0, 3, 4 and 6 convert value through ExpressionValues, with the converted default
         // as the fallback. Types 1 and 5 and unknown types take defaultValue and ignore value.
         switch (valueType) {
            case 0:
               value = ExpressionValues.asBoolean(value, CommonUtils.toBoolean(defaultValue));
               break;
            case 1:
            case 5:
            default:
               value = defaultValue;
               break;
            case 2:
               // For dates, value is ignored: the result is defaultValue when it is a Date and
               // null otherwise.
               if (defaultValue == null || !(defaultValue instanceof Date)) {
                  defaultValue = null;
               }

               value = (Date)defaultValue;
               break;
            case 3:
               value = ExpressionValues.asDouble(value, CommonUtils.toDouble(defaultValue));
               break;
            case 4:
               value = ExpressionValues.asInt(value, CommonUtils.toInt(defaultValue));
               break;
            case 6:
               value = ExpressionValues.asString(value, CommonUtils.toStringValue(defaultValue));
         }

         return ofValue(node, valueType, value, attributeId);
      }
   }

   /**
    * Builds a non-constant value whose value stays null until a getter or update evaluates
    * expression.
    */
   public static PropertyValue ofExpression(Node node, int valueType, String expression, int attributeId) {
      PropertyValue pv = new PropertyValue();
      pv.attributeId = attributeId;
      pv.node = node;
      pv.valueType = valueType;
      pv.constant = false;
      pv.value = null;
      pv.expression = expression;
      // Keyword detection runs in a fixed order and stops at the first match, so at most one flag
      // is set. For "center", percent, auto, proportional and left test false, center becomes
      // true, and right, top, middle and bottom are never tested.
      boolean special = pv.percent = StringUtils.isPercentage(expression, attributeId);
      if (!special) {
         special = pv.auto = Helpers.textEquals(expression, "auto", false);
      }

      if (!special) {
         special = pv.proportional = Helpers.textEquals(expression, "proportional", false);
      }

      if (!special) {
         special = pv.left = Helpers.textEquals(expression, "left", false);
      }

      if (!special) {
         special = pv.center = Helpers.textEquals(expression, "center", false);
      }

      if (!special) {
         special = pv.right = Helpers.textEquals(expression, "right", false);
      }

      if (!special) {
         special = pv.top = Helpers.textEquals(expression, "top", false);
      }

      if (!special) {
         special = pv.middle = Helpers.textEquals(expression, "middle", false);
      }

      if (!special) {
         pv.bottom = Helpers.textEquals(expression, "bottom", false);
      }

      return pv;
   }

   /**
    * Decides whether a setter should store and notify. Null against null counts as unchanged and
    * null against non-null as changed; otherwise the comparison follows valueType.
    */
   private boolean hasChanged(Object newValue) {
      boolean changed;
      if (this.value == null) {
         changed = newValue != null;
      } else if (newValue == null) {
         changed = true;
      } else {
         switch (this.valueType) {
            case 0:
               changed = CommonUtils.toBoolean(this.value) != CommonUtils.toBoolean(newValue);
               break;
            case 1:
               // A stored value that is not a Component always counts as changed; otherwise
               // Helpers.objectEquals decides.
               changed = !(this.value instanceof Component) || !Helpers.objectEquals((Component)this.value, (Component)newValue);
               break;
            case 2:
               if (!(this.value instanceof Date) || !(newValue instanceof Date)) {
                  changed = true;
               } else {
                  Date dv = (Date)this.value;
                  Date dn = (Date)newValue;
                  if (dv == null) {
                     changed = dn != null;
                  } else if (dn == null) {
                     changed = true;
                  } else {
                     changed = !dv.equals(dn);
                  }
               }
               break;
            case 3:
               // Doubles are compared with Helpers.nearlyEqual, so a tiny difference is not a
               // change; ints and booleans are compared after conversion through CommonUtils.
               changed = !Helpers.nearlyEqual(CommonUtils.toDouble(this.value), CommonUtils.toDouble(newValue));
               break;
            case 4:
               changed = CommonUtils.toInt(this.value) != CommonUtils.toInt(newValue);
               break;
            case 5:
               changed = !Helpers.objectEquals(this.value, newValue);
               break;
            case 6:
               // Strings count as changed whenever either side is not a String; otherwise
               // Helpers.textEquals with its true flag decides.
               changed = !(this.value instanceof String) || !(newValue instanceof String) || !Helpers.textEquals((String)this.value, (String)newValue, true);
               break;
            // An unknown valueType always counts as changed.
            default:
               changed = true;
         }
      }

      return changed;
   }

   /**
    * Turns an accepted change into follow-up work. It returns at once when cleared, without a live
    * node, while suspended or while globalDisabled is set. Otherwise it queues work on the shared
    * ActionQueue according to the attribute id, then notifies the node's observers.
    */
   private void notifyChanged() {
      if (!this.cleared && this.node != null && !this.node.isDestroyed() && !this.suspended && !globalDisabled) {
         ActionQueue q = ActionQueue.getInstance();
         // Each branch below casts node to Component or a subclass only after this node-type check
         // or an equivalent one.
         boolean hasComp = this.node.getNodeType() == 0;
         switch (this.attributeId) {
            case 52:
               if (hasComp) {
                  q.submit(AdjustUiAction.create((Component) this.node, 11));
               }
               break;
            case 53:
               if (hasComp) {
                  Component comp = (Component)this.node;
                  boolean vis = comp.isVisible();
                  View v = (View)comp.getContentSource();
                  boolean visChanged;
                  if (v != null) {
                     // View visibility 0 is View.VISIBLE, so visChanged is true when the
                     // component's visible flag and its view disagree.
                     visChanged = vis != (v.getVisibility() == 0);
                     q.submit(AdjustUiAction.create(comp, 14));
                  } else {
                     visChanged = false;
                  }

                  // applyVisibility runs whether or not a view exists; the bounds action follows
                  // only when visibility flipped, with argument 3 when the component became
                  // visible and 0 otherwise.
                  comp.applyVisibility();
                  if (visChanged) {
                     q.submit(AdjustBoundsAction.create(comp, vis?3:0));
                  }
               }
               break;
            case 58:
               if (hasComp) {
                  q.submit(AdjustUiAction.create((Component) this.node, 3));
               }
               break;
            case 59:
               if (hasComp) {
                  q.submit(AdjustUiAction.create((Component) this.node, 1));
               }
               break;
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
               if (hasComp) {
                  q.submit(AdjustUiAction.create((Component) this.node, 2));
               }
               break;
            case 80:
            case 81:
            case 82:
            case 83:
               // This check can never be true, because suspended was already rejected on entry.
               // Offset attributes 80-83 therefore always fall through to the same handling as
               // 84-93.
               if (this.suspended) {
                  break;
               }
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
               if (hasComp) {
                  q.submit(AdjustUiAction.create((Component) this.node, 10));
               }
               break;
            case 102:
            case 103:
               if (hasComp) {
                  Component comp = (Component)this.node;
                  // Reloading needs a non-empty include name; a missing include action becomes an
                  // empty string.
                  String include = comp.getInclude();
                  if (StringUtils.isNotEmpty(include)) {
                     String action = comp.getIncludeAction();
                     if (action == null) {
                        action = "";
                     }

                     // Token list for NavigateAction: the literal "replace_include", the include
                     // name, the action, an empty slot, and "^this".
                     JSONArray tokens = new JSONArray();
                     tokens.add("replace_include");
                     tokens.add(include);
                     tokens.add(action);
                     tokens.add("");
                     tokens.add("^this");
                     q.submit(NavigateAction.create(comp, tokens));
                  }
               }
               break;
            case 105:
            case 106:
               if (hasComp) {
                  q.submit(AdjustUiAction.create((Component) this.node, 12));
               }
               break;
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
               if (hasComp) {
                  // This group and the text and image groups below pass the attribute id as a
                  // third argument to AdjustUiAction.create.
                  q.submit(AdjustUiAction.create((Component) this.node, 4, this.attributeId));
               }
               break;
            case 122:
               // Text attributes queue work only when ViewTypes.isTextType accepts the component's
               // type.
               if (this.node.getNodeType() == 0 && ViewTypes.isTextType(((Component)this.node).getComponentType())) {
                  q.submit(AdjustUiAction.create((Element) this.node, 5, this.attributeId));
               }
               break;
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
               if (hasComp && ViewTypes.isTextType(((Component)this.node).getComponentType())) {
                  q.submit(AdjustUiAction.create((Element) this.node, 6, this.attributeId));
               }
               break;
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
               if (hasComp && ViewTypes.isTextType(((Component)this.node).getComponentType())) {
                  q.submit(AdjustUiAction.create((Element) this.node, 7, this.attributeId));
               }
               break;
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
               // From here on, attributes tied to one kind of component act only when
               // getComponentType matches the kind that the following cast expects.
               if (hasComp && ((Component)this.node).getComponentType() == 5) {
                  q.submit(AdjustUiAction.create((BackgroundImage) this.node, 9, this.attributeId));
               }
               break;
            case 149:
            case 151:
               if (hasComp && ((Component)this.node).getComponentType() == 7) {
                  ReplicationBox box = (ReplicationBox)this.node;
                  // The replicator is rebuilt only for a box that is not destroyed, already has a
                  // content source, and while CalrerenCore has an activity.
                  if (!box.isDestroyed() && box.getContentSource() != null && CalrerenCore.getInstance().getActivity() != null) {
                     q.submit(ReplaceReplicatorAction.create(box));
                  }
               }
               break;
            case 152:
            case 153:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
               if (hasComp && ((Component)this.node).getComponentType() == 11) {
                  q.submit(AdjustUiAction.create((TextComponent) this.node, 13, this.attributeId));
               }
               break;
            case 163:
            case 164:
               if (hasComp && ((Component)this.node).getComponentType() == 14) {
                  // The scheduler is called directly here; nothing is queued.
                  Scheduler.getInstance().onPageVisible((DelayAction) this.node);
               }
               break;
            case 165:
               if (hasComp && ((Component)this.node).getComponentType() == 15) {
                  UrlElement urlElement = (UrlElement) this.node;
                  JGOWebView webView = (JGOWebView)urlElement.getContentSource();
                  if (webView != null) {
                     // The web view reloads directly rather than through the action queue; without
                     // a view nothing happens.
                     webView.loadContent();
                  }
               }
               break;
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
               if (hasComp && ((Component)this.node).getComponentType() == 3) {
                  Gradient gradient = (Gradient) this.node;
                  RoundedGradientView gradStripeView = (RoundedGradientView)gradient.getContentSource();
                  // A gradient or arc component may not have its view yet when these attributes
                  // change; the update is then skipped.
                  if (gradStripeView != null) {
                     gradStripeView.updateBackground();
                  }
               }
               break;
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
               if (hasComp && ((Component)this.node).getComponentType() == 1) {
                  ArcShape arcShape = (ArcShape) this.node;
                  ArcProgressView prView = (ArcProgressView)arcShape.getContentSource();
                  if (prView != null) {
                     prView.updateArc();
                  }
               }
         }

         // Observers are notified for every attribute id, including ids with no case above, as
         // long as the node still exists and is not destroyed.
         if (this.node != null && !this.node.isDestroyed()) {
            this.node.notifyObserversForAttribute(this.attributeId);
         }
      }

   }

   /**
    * Returns the component itself for the expression this, otherwise the evaluator result, typed
    * by PropertyKeys.getValueType for the attribute; null when there is no node or the node type
    * is 1.
    */
   private Object evaluateExpression() {
      Object result = null;
      if (this.node != null && this.node.getNodeType() != 1) {
         Component comp = (Component)this.node;
         if (StringUtils.isNotEmpty(this.expression)) {
            // The this check uses the expression after StringUtils.stripCaretPrefix, but the
            // evaluator receives the unstripped expression.
            String exp = StringUtils.stripCaretPrefix(this.expression);
            // an expression of just "this" refers to the component itself
            if (Helpers.textEquals(exp, "this", false)) {
               return comp;
            }
         }

         result = ExpressionEvaluator.evaluate(comp, this.expression, this.attributeId, PropertyKeys.getValueType(this.attributeId));
      }

      return result;
   }

   /**
    * Shared body of the getters, where targetValueType selects the mode. Mode 0 (getValue) always
    * evaluates again, mode 1 (peekValue) never evaluates, and modes 2 (getValueLazily) and 3
    * (getRawValue) evaluate only while value is still null. Constants skip evaluation in every
    * mode.
    */
   private Object evaluate(int targetValueType) {
      if (!this.constant) {
         switch (targetValueType) {
            case 0:
               // Component-typed values (valueType 1) go through evaluateExpression so that the
               // this shortcut applies; other types call the evaluator directly.
               if (this.node != null && this.node instanceof Component) {
                  if (this.valueType == 1) {
                     this.value = this.evaluateExpression();
                  } else {
                     this.value = ExpressionEvaluator.evaluate((Component)node, this.expression, this.attributeId, PropertyKeys.getValueType(this.attributeId));
                  }
               }
               break;
            case 1:
            case 4:
            case 5:
            case 6:
            default:
               break;
            case 2:
            case 3:
               if (this.value == null && this.node != null && this.node.getNodeType() == 0) {
                  if (this.valueType == 1) {
                     this.value = this.evaluateExpression();
                  } else {
                     this.value = ExpressionEvaluator.evaluate((Component)this.node, this.expression, this.attributeId, PropertyKeys.getValueType(this.attributeId));
                  }
               }
         }

         // For non-constants, the int or double cache is refreshed from value after the mode
         // switch, so getIntValue and getDoubleValue follow the latest getter call.
         switch (this.valueType) {
            case 3:
               this.doubleValue = CommonUtils.toDouble(this.value);
               break;
            case 4:
               this.intValue = CommonUtils.toInt(this.value);
         }
      }

      Object evaluatedValue;
      // Mode 3 and a null value return value unconverted; otherwise value is converted by
      // valueType, so a stored Double with valueType 4 comes back as CommonUtils.toInt of that
      // Double.
      if (this.value != null && targetValueType != 3) {
         switch (this.valueType) {
            case 0:
               evaluatedValue = CommonUtils.toBoolean(this.value);
               break;
            case 1:
               evaluatedValue = CommonUtils.asSdkObject(this.value);
               break;
            case 2:
               evaluatedValue = CommonUtils.toDate(this.value);
               break;
            case 3:
               evaluatedValue = CommonUtils.toDouble(this.value);
               break;
            case 4:
               evaluatedValue = CommonUtils.toInt(this.value);
               break;
            case 5:
            default:
               evaluatedValue = this.value;
               break;
            case 6:
               evaluatedValue = CommonUtils.toStringValue(this.value);
         }
      } else {
         evaluatedValue = this.value;
      }

      return evaluatedValue;
   }

   /**
    * Detaches the value: notifyChanged becomes a no-op and value is dropped, but expression and
    * both caches are kept.
    */
   public final void clear() {
      this.cleared = true;
      this.node = null;
      this.attributeId = 0;
      this.value = null;
   }

   /**
    * After switching to false, the getters evaluate expression again on later calls.
    */
   public final void setConstant(boolean enabled) {
      this.constant = enabled;
   }

   public final boolean isCleared() {
      return this.cleared;
   }

   public final void setLocked(boolean locked) {
      this.locked = locked;
   }

   public final void setSuspended(boolean boolValue) {
      this.suspended = boolValue;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isConstant() {
      return this.constant;
   }

   public final boolean isLocked() {
      return this.locked;
   }

   /**
    * Each setter stores the value and records the time only when hasChanged reports a difference,
    * then notifies; an equal value causes no queued work.
    */
   public final void setValue(Date dateValue) {
      if (this.hasChanged(dateValue)) {
         this.value = dateValue;
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   /**
    * The double cache is updated together with value.
    */
   public final void setValue(double doubleValue) {
      if (this.hasChanged(doubleValue)) {
         this.value = doubleValue;
         this.doubleValue = doubleValue;
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   public final void setValue(Component compValue) {
      if (this.hasChanged(compValue)) {
         this.value = compValue;
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   public final void setValue(Object objValue) {
      if (this.hasChanged(objValue)) {
         this.value = objValue;
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   public final void setBoolean(boolean boolValue) {
      if (this.hasChanged(boolValue)) {
         this.value = boolValue;
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   /**
    * Same as setInt but without notifyChanged; the caller gets the changed flag and can call
    * fireChanged itself.
    */
   public final boolean updateInt(int intValue) {
      boolean changed = this.hasChanged((Object)Integer.valueOf(intValue));
      if (changed) {
         this.intValue = intValue;
         this.value = Integer.valueOf(intValue);
         this.timestamp = System.currentTimeMillis();
      }

      return changed;
   }

   public final void setInt(int intValue) {
      if (this.hasChanged((Object)Integer.valueOf(intValue))) {
         this.intValue = intValue;
         this.value = Integer.valueOf(intValue);
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   /**
    * String counterpart of updateInt: stores without notifying and reports whether hasChanged saw
    * a difference.
    */
   public final boolean updateString(String stringValue) {
      boolean changed = this.hasChanged(stringValue);
      if (changed) {
         this.value = stringValue;
         this.timestamp = System.currentTimeMillis();
      }

      return changed;
   }

   public final void setString(String stringValue) {
      if (this.hasChanged(stringValue)) {
         this.value = stringValue;
         this.timestamp = System.currentTimeMillis();
         this.notifyChanged();
      }

   }

   /**
    * Two values are the same binding when the constant flag, node identity, attribute id and value
    * type match and Helpers.textEquals with false accepts the two expressions; stored values are
    * not compared. A null argument gives false.
    */
   public final boolean isSameBinding(PropertyValue value) {
      return value == null?false: this.constant == value.constant && this.node == value.node && this.attributeId == value.attributeId?(this.valueType == value.valueType? Helpers.textEquals(this.expression, value.expression, false):false):false;
   }

   public final String getExpression() {
      return this.expression;
   }

   public final void setExpression(String expression) {
      this.expression = expression;
   }

   /**
    * Forces a notification without any value change; the notifyChanged guards still apply.
    */
   public final void fireChanged() {
      this.notifyChanged();
   }

   public final Object peekValue() {
      return this.evaluate(1);
   }

   /**
    * Returns the cache as is, without evaluating; for an expression it stays Integer.MIN_VALUE
    * until a getter, setInt, updateInt or resolveIntValue fills it.
    */
   public final int getIntValue() {
      return this.intValue;
   }

   public final double getDoubleValue() {
      return this.doubleValue;
   }

   public final Object getValueLazily() {
      return this.evaluate(2);
   }

   public final Object getRawValue() {
      return this.evaluate(3);
   }

   public final Object getValue() {
      return this.evaluate(0);
   }

   // Names the callers use for the members above.

   /**
    * The cached int is recomputed only when helper Helpers.isSet rejects it and an expression exists. The
    * result is stored back into both intValue and value.
    */
   final int resolveIntValue() {
      int i = this.intValue;
      if(!Helpers.isSet(i) && this.expression != null) {
         Component parentComponent = (Component)this.node;
         // Percentages are taken of a width: the core settings width for a root component,
         // otherwise the root box width, resolved recursively. With a width of 1080 and an
         // expression whose number parses as 50, i = (int)(1080 * 50 / 100.0F) = 540.
         if(this.percent) {
            int parentDimension;
            if(parentComponent.isRoot()) {
               CalrerenCore core = CalrerenCore.getInstance();
               parentDimension = core.settings.getWidth();
            } else {
               parentDimension = parentComponent.getSceneState().getRootBox().getDimensions().getWidth().resolveIntValue();
            }

            // When the width is not set, i keeps the unset cached value, and that value is still
            // written back below.
            if(Helpers.isSet(parentDimension)) {
               i = (int)(parentDimension * StringUtils.parseIntWithoutSuffix(this.expression) / 100.0F);
            }
         } else {
            // Expressions that are not percentages are evaluated with result type 4 and converted
            // to int.
            i = CommonUtils.toInt(ExpressionEvaluator.evaluate((Component)parentComponent, this.expression, this.attributeId, 4));
         }

         this.intValue = i;
         this.value = Integer.valueOf(i);
      }

      return i;
   }

   public final boolean isAuto() {
      return this.auto;
   }

   public final boolean isProportional() {
      return this.proportional;
   }

   /**
    * Shallow copy: node and value are shared references. timestamp, cleared and locked are not
    * copied, so the copy starts unlocked, not cleared and with timestamp 0.
    */
   public final PropertyValue copy() {
      PropertyValue v = new PropertyValue();
      v.constant = this.constant;
      v.auto = this.auto;
      v.proportional = this.proportional;
      v.percent = this.percent;
      v.left = this.left;
      v.center = this.center;
      v.right = this.right;
      v.top = this.top;
      v.middle = this.middle;
      v.bottom = this.bottom;
      v.suspended = this.suspended;
      v.enabled = this.enabled;
      v.node = this.node;
      v.attributeId = this.attributeId;
      v.expression = this.expression;
      v.valueType = this.valueType;
      v.value = this.value;
      v.intValue = this.intValue;
      v.doubleValue = this.doubleValue;
      return v;
   }

   /**
    * Applies a new or recomputed value. A constant given null only notifies again. Otherwise, for
    * a component node, a null value means the expression is evaluated now, and box-model and arc
    * attributes are pushed into the component. Finally the typed setter stores, compares and
    * notifies.
    */
   public final void update(Object value) {
      if(this.constant && value == null) {
         this.notifyChanged();
      } else {
         long now = System.currentTimeMillis();
         Object newValue = value;
         int n;
         int rgb;
         if(this.node != null && this.node.getNodeType() == 0) {
            Component defaultValueType = (Component)this.node;
            // For a node that is not a component, newValue stays as passed, even when null, and
            // goes to the setter below.
            if(value == null) {
               if(this.valueType == 1) {
                  newValue = this.evaluateExpression();
               } else {
                  newValue = ExpressionEvaluator.evaluate((Component)this.node, this.expression, this.attributeId, PropertyKeys.getValueType(this.attributeId));
               }
            }

            // values computed before the last direct assignment are stale
            if(now < this.timestamp) {
               return;
            }

            // Margin, padding and border sides (85-88, 90-93, 62-65) are pushed into the
            // component's box model here, before setValue notifies. The queued AdjustUiAction then
            // sees the new sizes.
            switch(this.attributeId) {
            case 85:
               n = CommonUtils.toInt(newValue);
               defaultValueType.getMargin().setLeft(n);
               break;
            case 86:
               rgb = CommonUtils.toInt(newValue);
               defaultValueType.getMargin().setTop(rgb);
               break;
            case 87:
               n = CommonUtils.toInt(newValue);
               defaultValueType.getMargin().setRight(n);
               break;
            case 88:
               rgb = CommonUtils.toInt(newValue);
               defaultValueType.getMargin().setBottom(rgb);
               break;
            case 90:
               n = CommonUtils.toInt(newValue);
               defaultValueType.getPadding().setLeft(n);
               break;
            case 91:
               rgb = CommonUtils.toInt(newValue);
               defaultValueType.getPadding().setTop(rgb);
               break;
            case 92:
               n = CommonUtils.toInt(newValue);
               defaultValueType.getPadding().setRight(n);
               break;
            case 93:
               rgb = CommonUtils.toInt(newValue);
               defaultValueType.getPadding().setBottom(rgb);
               break;
            case 62:
               n = CommonUtils.toInt(newValue);
               defaultValueType.getBorder().setLeft(n);
               break;
            case 63:
               rgb = CommonUtils.toInt(newValue);
               defaultValueType.getBorder().setTop(rgb);
               break;
            case 64:
               n = CommonUtils.toInt(newValue);
               defaultValueType.getBorder().setRight(n);
               break;
            case 65:
               rgb = CommonUtils.toInt(newValue);
               defaultValueType.getBorder().setBottom(rgb);
               break;
            case 175:
            case 178:
               if(defaultValueType.getComponentType() == 1) {
                  // 175 sets the radius and 178 the thickness, which resize the arc's layout. Both
                  // apply only when the view type is 1, which is the arc shape.
                  if(this.attributeId == 175) {
                     ((ArcShape)defaultValueType).applyRadius(newValue);
                     break;
                  }

                  ((ArcShape)defaultValueType).applyThickness(newValue);
               }
               break;
            default:
               break;
            }
         }

         // Checked again after the box-model pushes, using the same time taken on entry.
         if(now < this.timestamp) {
            return;
         } else {
            // Each branch converts newValue to the form of its type and calls the matching setter,
            // so change detection, the timestamp and notifyChanged all come from that setter; an
            // unknown valueType stores nothing.
            switch(this.valueType) {
            case 0:
               this.setBoolean(CommonUtils.toBoolean(newValue));
               break;
            case 1:
               this.setValue(CommonUtils.asSdkObject(newValue));
               break;
            case 2:
               this.setValue(CommonUtils.toDate(newValue));
               break;
            case 3:
               this.setValue(CommonUtils.toDouble(newValue));
               break;
            case 4:
               this.setInt(CommonUtils.toInt(newValue));
               break;
            case 5:
               this.setValue(newValue);
               break;
            case 6:
               this.setString(CommonUtils.toStringValue(newValue));
            }

         }
      }
   }
}
