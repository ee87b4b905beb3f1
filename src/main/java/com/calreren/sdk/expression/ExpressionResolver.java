/*
 * Resolves dotted path expressions to values by walking components, scenes, environment settings
 * and JSON data. Each public entry point splits the path once with splitPath. It then passes the
 * element array to a walker: resolveFromNode for components, resolveFromScene for scenes,
 * resolveFromBox for environment keys, and resolveFromArray or resolveFromObject for JSON. The
 * walkers call one another with an index into that shared array, and each consumes elements from
 * that index onward. When a read reaches a variable or a component attribute, the requesting
 * component and subKey are registered as observers of it. readAttribute turns an attribute name
 * into a pair of property id and value.
 */
package com.calreren.sdk.expression;

import static com.calreren.sdk.media.Helpers.isSet;
import static com.calreren.sdk.media.Helpers.textEquals;

import android.text.TextUtils;

import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.ActionNode;
import com.calreren.sdk.scene.ArcShape;
import com.calreren.sdk.scene.BackgroundImage;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.DelayAction;
import com.calreren.sdk.scene.ElementSubclass;
import com.calreren.sdk.scene.ForwardingPanel;
import com.calreren.sdk.scene.FormComponent;
import com.calreren.sdk.scene.Gradient;
import com.calreren.sdk.scene.Node;
import com.calreren.sdk.scene.PlainComponent;
import com.calreren.sdk.scene.PressableComponent;
import com.calreren.sdk.scene.ReplicationBox;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.SwipeComponent;
import com.calreren.sdk.scene.TextComponent;
import com.calreren.sdk.scene.UrlElement;
import com.calreren.sdk.scene.VarSource;
import com.calreren.sdk.scene.VarType;
import com.calreren.sdk.scene.Variable;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.style.PropertyKeys;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExpressionResolver {

  /**
   * Path keywords that the walkers compare against the current element to decide where to move
   * next or what to read.
   */
  private static final String ENV = "env";
  private static final String ROOT_SCENE = "rootScene";
  private static final String SCENE = "scene";
  private static final String VARS = "vars";

  private static final String THIS = "this";
  private static final String ROOT_BOX = "rootBox";
  private static final String IS_RENDERED = "isRendered";
  private static final String INCLUDED = "included";
  private static final String PREV_SIBLING = "prevSibling";
  private static final String PARENT = "parent";

  private static final String BOXES_BY_ID = "boxesById";
  private static final String PARENT_SCENE = "parentScene";
  private static final String ROOT = "root";
  private static final String CONTENT_ID = "contentId";
  private static final String INSTANCE_ID = "instanceId";
  private static final String SCENE_TEMPLATE = "sceneTemplate";
  private static final String TEMPLATE_ID = "templateId";

  private static final String LAST_VALUE = "lastValue";
  private static final String DEFAULT_VALUE = "defaultValue";
  private static final String TTL = "ttl";

  private static final String TAG = ExpressionResolver.class.getSimpleName();

  /**
   * Returns null when rootBox is null or the path splits to nothing. A leading "env" sends the
   * remaining elements to resolveFromBox, starting at index 1. Any other path is walked from
   * rootBox starting at element 0. For example, "env.vars.theme" splits to [env, vars, theme], and
   * resolveFromBox sees "vars" at index 1.
   */
  public static Object evaluate(Component rootBox, String path, Component component, int subKey) {
    Object value = null;

    if (rootBox == null) {
      return value;
    }

    String[] elements = null;

    elements = splitPath(path);

    if (elements == null) {
      return value;
    }

    final String start = elements[0];
    if (textEquals(start, ENV, false)) {
      value = resolveFromBox(rootBox, elements, 1, component, subKey);
    } else {
      value = resolveFromNode(rootBox, elements, 0, component, subKey);
    }

    return value;
  }

  private static Object resolveFromBox(Component box, String[] elements, int index, Component component, int subKey) {
    Object value = null;
    final int end = elements.length - 1;
    // Proceeds only when one to three elements remain. For example, length 4 with index 1 passes,
    // because 1 + 3 >= 4 and 1 <= 3. Longer or empty remainders give null.
    if (index + 3 >= elements.length && index <= end) {
      // A single remaining element is read as an attribute of the settings store, and only the
      // value slot of the returned pair is kept.
      if (index == end) {
        VariableStore variableStore = CalrerenCore.getInstance().settings;
        Object[] attribValue = readAttribute(variableStore, elements[index]);
        if (attribValue != null) {
          value = attribValue[1];
        }
      } else if (textEquals(elements[index], VARS, false)) {
        String keyName = elements[index + 1];
        VarCache.getInstance().notifyEnvKey(box.getSceneState(), keyName);
        String variableKey = Variable.generateVarKey(keyName, null, VarSource.ENV);
        Variable variable = CalrerenCore.getInstance().settings.getVariable(variableKey);
        if (variable != null) {
          variable.addObserverForAttribute(40, component, subKey);
          variable.addObserverForAttribute(41, component, subKey);
          value = CalrerenCore.getInstance().settings.getEnvValue(elements[index + 1]);
        }
      } else if (textEquals(elements[index], ROOT_SCENE, false)) {
        // Replaces the box with the activity's current scene and resolves the rest of the path
        // from there.
        SceneState root = CalrerenCore.getInstance().getActivity().getCurrentScene();
        value = resolveFromScene(root, elements, index + 1, component, subKey);
      }
    }

    return value;
  }

  /**
   * Loops while a scene is in hand. Only parentScene and rootScene move to another scene and
   * continue. Every other keyword either produces a value or ends the walk. A null parent or root
   * ends the loop with null, and reaching the end of the path returns the scene itself.
   */
  private static Object resolveFromScene(SceneState rootScene, String[] elements, int index,
                                         Component component, int subKey) {

    final int length = elements.length;
    Object value = null;
    SceneState scene = rootScene;
    int i = index;

    while (null != scene) {
      if (i == length) { // end of path, return the scene itself
        value = scene;
        break;
      } else {
        final String next = elements[i];
        // An empty element, such as the middle of "a..b", stops the walk with null.
        if (!StringUtils.isNotEmpty(next)) {
          break;
        }
        if (textEquals(next, VARS, false)) { // vars.
          if (i == length - 1) { // end, read variables collection
            value = scene.getVariables();
          } else if (i < length - 1) {
            String name = elements[i + 1];
            if (StringUtils.isNotEmpty(name)) {
              Variable variable = scene.getVariable(name);
              // Skips past "vars" and the name. If that consumes the whole path, the variable's
              // own value is returned, normalised through toBoolean for BOOLEAN variables.
              i = i + 2;
              if (variable != null) {
                if (i == length) {
                  variable.addObserverForAttribute(41, component, subKey);
                  variable.addObserverForAttribute(40, component, subKey);
                  value = variable.getValue();
                  if (variable.getType() == VarType.BOOLEAN) {
                    value = CommonUtils.toBoolean(value);
                  }
                } else if (i >= length - 1) { // TODO: support multiple nested object levels
                  String attrib = elements[i];
                  if (StringUtils.isNotEmpty(attrib)) { // exactly one more level is required
                    if (textEquals(attrib, LAST_VALUE, false)) {
                      variable.addObserverForAttribute(40, component, subKey);
                      value = variable.getLastValue();
                    } else if (textEquals(attrib, DEFAULT_VALUE, false)) {
                      variable.addObserverForAttribute(41, component, subKey);
                      value = variable.getDefaultValue();
                    } else if (textEquals(attrib, TTL, false)) {
                      variable.addObserverForAttribute(42, component, subKey);
                      value = (int) variable.getTtl();
                    }
                  }
                }
              }
            }
          }

          // The vars branch always ends the walk, whether or not a value was found.
          break;
        } else if (textEquals(next, BOXES_BY_ID, false)) {
          Map<String, Component> boxesById = scene.getBoxes();
          // Reuses the index parameter as the position after "boxesById". With nothing after it,
          // the whole id map is returned.
          index = i + 1;
          if (boxesById != null) {
            if (index == length) {
              value = boxesById;
            } else { // return specified box if existing
              String boxId = elements[index];
              if (StringUtils.isNotEmpty(boxId)) {
                Component box = boxesById.get(boxId);
                // An unknown id yields a null box, which resolveFromNode returns as null.
                value = resolveFromNode(box, elements, index + 1, component, subKey);
              }
            }
          }

          break;
        } else if (textEquals(next, ENV, false)) {
          // An "env" inside a scene path always reads from the global settings store, not from
          // anything scene-specific.
          Component rootBox = CalrerenCore.getInstance().settings;
          value = resolveFromBox(rootBox, elements, i + 1, component, subKey);
          break;
        } else if (textEquals(next, PARENT_SCENE, false)) {
          scene = scene.getParent();
          i = i + 1;
        } else if (textEquals(next, ROOT_BOX, false)) { // rootBox.*
          Component rootBox = scene.getRootBox();
          value = resolveFromNode(rootBox, elements, i + 1, component, subKey);
          break;
        } else if (textEquals(next, ROOT_SCENE, false)) {
          scene = scene.getRoot();
          i = i + 1;
        } else if (textEquals(next, CONTENT_ID, false)) {
          // These leaf keys return a value only as the last element; any trailing elements make
          // the result null.
          if (i == length - 1) {
            value = scene.getContentKey();
          }
          break;
        } else if (textEquals(next, INSTANCE_ID, false)) {
          if (i == length - 1) {
            value = scene.getIndex();
          }
          break;
        } else if (textEquals(next, IS_RENDERED, false)) {
          if (i == length - 1) {
            value = scene.isVisible();
          }
          break;
        } else if (textEquals(next, SCENE_TEMPLATE, false)) {
          if (i == length - 1) {
            value = scene.getDefinition();
          }
          break;
        } else if (textEquals(next, TEMPLATE_ID, false)) {
          if (i == length - 1) {
            value = scene.getId();
          }
          break;
        } else {
          break;
        }
      }
    }

    return value;
  }

  /**
   * Entry point for paths walked over a JSONArray value, using the same splitting and null rules as
   * evaluate.
   */
  public static Object evaluateArray(JSONArray rootArray, String path, Component component, int subKey) {
    Object value = null;

    if (rootArray == null) {
      return value;
    }

    String[] elements = null;

    elements = splitPath(path);
    if (elements == null) {
      return value;
    }
    value = resolveFromArray(rootArray, elements, 0, component, subKey);

    return value;
  }

  /**
   * Every element must consist of digits only. An element reached at the end of the path is
   * returned as is. A JSONObject element hands the rest of the path to resolveFromObject. An JSONArray element
   * keeps the walk going, and anything else ends it with null.
   */
  private static Object resolveFromArray(JSONArray array, String[] elements, int index,
                                         Component component, int subKey) {
    // field holds the array being indexed, and value doubles as the loop's continue flag; setting
    // value to null ends the walk.
    JSONArray field = array;
    Object value = field;

    int length = elements.length;
    while (value != null) {
      if (index == length) {
        return value; // return object as is
      } else {
        String next = elements[index];
        if (!StringUtils.isNotEmpty(next)) {
          return null;
        }
        // isDigitsOnly rejects signs, so "-1" never reaches parsing. A negative idx therefore only
        // comes from the default -1, and the size check rejects out-of-range indexes.
        if (!TextUtils.isDigitsOnly(next)) {
          return null;
        }
        int idx = StringUtils.parseIntOrDefault(next, -1);
        if (idx < 0 || idx >= field.size()) {
          return null;
        }
        // Example: with [5, {"name":"x"}] and path "1.name", index 1 gives a JSONObject, so "name"
        // is resolved by resolveFromObject, giving "x".
        value = ExpressionValues.getElement(field, idx);
        if (index == length - 1) {
          return value;
        }
        if (value instanceof JSONObject) {
          return resolveFromObject((JSONObject) value, elements, index + 1, component, subKey);
        }
        if (value instanceof JSONArray) {
          field = (JSONArray) value;
          value = field;
          index = index + 1;
        } else {
          value = null;
        }
      }
    }

    return null;
  }

  /**
   * Entry point for paths walked over a JSONObject value, using the same null handling as the other entry
   * points.
   */
  public static Object evaluateObject(JSONObject rootObj, String path, Component component, int subKey) {
    Object value = null;

    if (rootObj == null) {
      return value;
    }

    String[] elements = null;

    elements = splitPath(path);
    if (elements == null) {
      return value;
    }
    value = resolveFromObject(rootObj, elements, 0, component, subKey);

    return value;
  }

  /**
   * Looks up each element as a key. A nested JSONObject keeps the walk going, a JSONArray hands the remaining
   * elements to resolveFromArray, and a scalar in the middle of the path gives null. A missing key
   * or an empty element returns null.
   */
  private static Object resolveFromObject(JSONObject rootObj, String[] elements, int index,
                                          Component component, int subKey) {

    // Same loop shape as resolveFromArray: field is the object being searched, and value keeps the
    // loop alive.
    JSONObject field = rootObj;
    Object value = field;

    final int length = elements.length;
    while (value != null) {
      if (index == length) {
        return value; // return current object
      } else {
        String next = elements[index];
        if (!StringUtils.isNotEmpty(next)) {
          return null;
        }
        value = ExpressionValues.getValue(field, next);
        if (null == value) {
          return null;
        }
        if (index == length - 1) {
          return value;
        }
        // Example: {"a":{"b":[10,20]}} with path "a.b.1" descends into "a", finds an array at "b",
        // and hands index 2 to resolveFromArray, which returns 20.
        if (value instanceof JSONObject) {
          field = (JSONObject) value;
          index = index + 1;
          value = field;
        } else {
          if (value instanceof JSONArray) {
            return resolveFromArray((JSONArray) value, elements, index + 1, component, subKey);
          } else {
            return null;
          }
        }
      }
    }

    return value;
  }

  public static Object[] readAttribute(Node node, String attrib) {
    // Slot 0 always starts as the property id for the name, and slot 1 as its value. A null node
    // returns the id with a null value.
    Object[] value = {PropertyKeys.getIdForName(attrib), null};
    if (null == node) {
      return value;
    }

    // Node type 1 is handled as a Variable, and only ids 41, 40 and 42 give a value; other ids
    // leave slot 1 null.
    if (node.getNodeType() == 1) {
      Variable variable = (Variable) node;
      switch (PropertyKeys.getIdForName(attrib)) {
        case 41:
          value[1] = variable.getDefaultValue();
          break;
        case 40:
          value[1] = variable.getLastValue();
          break;
        case 42:
          value[1] = (int) variable.getTtl();
          break;
        default:
          break;
      }
    } else {
      // Any other node is cast to Component and dispatched on its component type. Type 2 reads
      // from the global settings store rather than from the node itself.
      Component rootBox = (Component) node;
      switch (rootBox.getComponentType()) {
        case 2:
          VariableStore variableStore = CalrerenCore.getInstance().settings;
          final int key = PropertyKeys.getIdForName(attrib);
          value = new Object[]{key, null};
          switch (key) {
            // For these ids the env value is looked up under the attribute name as given. The ids
            // below instead read fixed env keys with a type conversion, or call dedicated store
            // getters.
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
              value[1] = variableStore.getEnvValue(attrib);
              break;
            case 2:
              value[1] = CommonUtils.toStringValue(variableStore.getEnvValue("platform"));
              break;
            case 4:
              value[1] = variableStore.getBuildVersion();
              break;
            case 5:
              value[1] = CommonUtils.toBoolean(variableStore.getEnvValue("isCalrerenPlayer"));
              break;
            case 80:
              value[1] = CommonUtils.toInt(variableStore.getEnvValue("left"));
              break;
            case 81:
              value[1] = CommonUtils.toInt(variableStore.getEnvValue("top"));
              break;
            case 82:
              value[1] = variableStore.getWidth();
              break;
            case 83:
              value[1] = variableStore.getHeight();
              break;
            default:
              break;
          }
          break;
        case 0:
          // The remaining component types each supply their own pair, which replaces the array
          // built above, so slot 0 comes from that getter.
          value = rootBox.getComponentProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 3:
          value = ((Gradient) rootBox).getAttribute(PropertyKeys.getIdForName(attrib));
          break;
        case 6:
          ActionNode action = (ActionNode) rootBox;
          value = action.dispatch(PropertyKeys.getIdForName(attrib));
          break;
        case 5:
          value = ((BackgroundImage) rootBox).getAttribute(PropertyKeys.getIdForName(attrib));
          break;
        case 7:
          ReplicationBox replicationBox = (ReplicationBox) rootBox;
          value = replicationBox.getBindingState(PropertyKeys.getIdForName(attrib));
          break;
        case 8:
          PressableComponent pComponent = (PressableComponent) rootBox;
          value = pComponent.readProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 9:
          FormComponent formComponent = (FormComponent) rootBox;
          value = formComponent.readProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 10:
          SwipeComponent swipeComponent = (SwipeComponent) rootBox;
          value = swipeComponent.readProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 11:
          TextComponent textComponent = (TextComponent) rootBox;
          value = textComponent.readProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 12:
          ElementSubclass layoutComponent = (ElementSubclass) rootBox;
          value = layoutComponent.getAttrValues(PropertyKeys.getIdForName(attrib));
          break;
        case 13:
          PlainComponent basicComponent = (PlainComponent) rootBox;
          value = basicComponent.readElementProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 1:
          ArcShape shapeComponent = (ArcShape) rootBox;
          value = shapeComponent.getProperty(PropertyKeys.getIdForName(attrib));
          break;
        case 4:
          ForwardingPanel forwardingPanel = (ForwardingPanel) rootBox;
          value = forwardingPanel.getAttribute(PropertyKeys.getIdForName(attrib));
          break;
        case 14:
          DelayAction delayAction = (DelayAction) rootBox;
          value = delayAction.getAttr(PropertyKeys.getIdForName(attrib));
          break;
        case 15:
          UrlElement urlElement = (UrlElement) rootBox;
          value = urlElement.getAttr(PropertyKeys.getIdForName(attrib));
          break;
        default:
          break;
      }

      // An Integer that isSet rejects is cleared to null. resolveFromNode then substitutes the
      // type default for it.
      if (value != null && value[1] != null && value[1] instanceof Integer &&
          !isSet(((Integer) value[1]).intValue())) {
        value[1] = null;
      }
    }

    return value;
  }

  // split the dot path and trim the elements from quotes
  private static String[] splitPath(String path) {
    long start = System.currentTimeMillis();
    String[] elements = null;
    if (StringUtils.isNotEmpty(path)) {
      if (path.contains(".")) {
        elements = path.split("\\.");
      } else {
        elements = new String[]{path};
      }
      if (elements.length == 0) {
        return null;
      }
      int length = elements.length;
      for (int i = 0; i < length; i++) {
        elements[i] = elements[i].trim();
        elements[i] = StringUtils.unquote(elements[i]);
      }
      // A lone element that becomes empty after trimming and unquoting, such as a path of spaces,
      // also yields null.
      if (elements.length == 1) {
        if (!StringUtils.isNotEmpty(elements[0])) {
          return null;
        }
      }
    }

    return elements;
  }

  /**
   * Walks components: "this" consumes an element without moving, prevSibling and parent step to
   * another component, and env, scene and included hand off to the other walkers. Any other
   * element is read as an attribute if it is last; otherwise it is looked up as a child name. A
   * null component ends the loop with null.
   */
  private static Object resolveFromNode(Component node, String[] elements, int index,
                                        Component component, int subKey) {

    final int length = elements.length;
    Component rootBox = node;
    Object value = null;

    while (null != rootBox) {
      if (index == length) { // end of path, return the node itself
        value = rootBox;
        break;
      } else {
        String next = elements[index]; // ATTRIBUTE
        if (!StringUtils.isNotEmpty(next)) {
          break;
        }
        if (textEquals(next, THIS, false)) {
          index = index + 1;
        } else if (textEquals(next, ENV, false)) {
          VariableStore variableStore = CalrerenCore.getInstance().settings;
          value = resolveFromBox(variableStore, elements, index + 1, component, subKey);
          break;
        } else if (textEquals(next, SCENE, false)) { // scene.
          SceneState scene = rootBox.getSceneState();
          value = resolveFromScene(scene, elements, index + 1, component, subKey);
          break;
        } else if (textEquals(next, PREV_SIBLING, false)) {
          rootBox = rootBox.getPrevSibling();
          index = index + 1;
        } else if (textEquals(next, PARENT, false)) {
          rootBox = rootBox.getParentComponent();
          index = index + 1;
        } else if (textEquals(next, INCLUDED, false)) { // included.
          SceneState includedScene = rootBox.getIncludedScene();
          value = resolveFromScene(includedScene, elements, index + 1, component, subKey);
          break;
        } else {
          if (index == length - 1) {
            Object[] attribValue = readAttribute(rootBox, next);
            if (attribValue == null) {
              return null; // invalid attribute
            }
            // The property id sits in slot 0 of the pair, and the value in slot 1.
            Integer attrId = (Integer) attribValue[0];
            Object attrVal = attribValue[1];
            // convert null values to default
            if (attrVal == null) {
              // Nulls are replaced with a default by value type: 0 gives false, 3 gives 0.0, 4
              // gives 0 and 6 gives "". Other types stay null.
              int valueType = PropertyKeys.getValueType(attrId);
              switch (valueType) {
                case 0:
                  attrVal = false;
                  break;
                case 3:
                  attrVal = 0.0;
                  break;
                case 4:
                  attrVal = 0;
                  break;
                case 6:
                  attrVal = "";
                  break;
                default:
                  break;
              }
              attribValue[1] = attrVal;
            }
            // An id of 0 is neither observed nor returned here. Such a last element falls through
            // to the child lookup, so "header" as the last element can return the child component
            // itself.
            if (attrId != 0) {
              rootBox.addObserverForAttribute(attrId, component, subKey);
              return attribValue[1];
            }
          }

          // if not reached end traverse deeper:
          Component belowNode = rootBox.findChild(next);
          if (belowNode == null) {
            // When no child matches and the component has a template reference, "root" steps into
            // the included scene's root box. Any other miss sets rootBox to null, and the loop
            // ends with null.
            if (rootBox.hasTemplateRef()) {
              if (textEquals(next, ROOT, false) && rootBox.getIncludedScene() != null) { // sub scene rootBox request
                rootBox = rootBox.getIncludedScene().getRootBox();
                index = index + 1;
              } else {
                index = index + 1;
                rootBox = belowNode;
              }
            } else {
              index = index + 1;
              rootBox = belowNode;
            }
          } else {
            index = index + 1;
            rootBox = belowNode;
          }
        }
      }
    }

    return value;
  }


}
