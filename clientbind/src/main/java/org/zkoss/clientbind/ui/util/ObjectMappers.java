/*
 * Builds the Jackson mappers that carry values between server-side beans and the client.
 * createGetterObjectMapper gives each composer its own writer. It writes numbers and dates as
 * tagged objects (_@t type, _@n number, _@s text). It writes list, tree, groups, step and matrix
 * models as objects with an $id$ and their rows under $lc$, and stores each model in the composer
 * under that id. The two shared setter mappers reverse this: they unwrap tagged values, read $lc$
 * objects as plain collections, and resolve objects carrying $id$ to the composer's stored bean
 * when the composer is passed as the "$composer$" attribute. The two convert methods, plus a
 * setter-type check, are the entry points for reading values back.
 */
package org.zkoss.clientbind.ui.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.NullValueProvider;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.CollectionDeserializer;
import com.fasterxml.jackson.databind.deser.std.MapDeserializer;
import com.fasterxml.jackson.databind.deser.std.StringCollectionDeserializer;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnknownSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.ByteArraySerializer;
import com.fasterxml.jackson.databind.ser.std.ClassSerializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;
import com.fasterxml.jackson.databind.ser.std.StdArraySerializers;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.awt.image.RenderedImage;
import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javassist.util.proxy.Proxy;
import javassist.util.proxy.ProxyFactory;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.zkoss.clientbind.ClientBindComposer;
import org.zkoss.image.Image;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Generics;
import org.zkoss.util.Pair;
import org.zkoss.util.TimeZones;
import org.zkoss.zel.impl.util.ReflectionUtil;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.OperationException;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.ext.DynamicPropertied;
import org.zkoss.zkex.util.Base64Coder;
import org.zkoss.zkmax.zul.MatrixModel;
import org.zkoss.zkmax.zul.StepModel;
import org.zkoss.zul.GroupsModel;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListSubModel;
import org.zkoss.zul.PageableModel;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.TreeNode;
import org.zkoss.zul.ext.GroupingInfo;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.SelectionControl;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;
import org.zkoss.zul.impl.GroupsListModel;

/**
 * A factory to create {@link ObjectMapper} instance for reading
 * and writing JSON.
 */
public class ObjectMappers {

	public static final String IGNORE_FIRST_LIST_ID = "$IGNORE_FIRST_LIST_ID$";

	//derives property names from the getter/setter method names
	private static final class CustomizedDecapitalizer extends PropertyNamingStrategy {

		/**
		 * Drops a two-letter "is" prefix, or otherwise the first three characters, then
		 * decapitalizes with the JavaBeans rule: getFirstName gives firstName, isActive gives
		 * active, and getURL stays URL because its first two letters are upper case.
		 */
		@Override
		public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
			final String methodName = method.getName();
			return Introspector.decapitalize(methodName.substring(methodName.startsWith("is") ? 2 : 3));
		}

		/**
		 * Always drops the first three characters, so setName gives name, and the JSON key matches
		 * the one the getter rule gives for the same property.
		 */
		@Override
		public String nameForSetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
			return Introspector.decapitalize(method.getName().substring(3));
		}
	}


	/**
	 * Returns a new mapper on each call, bound to the given composer. Writing a model through it
	 * has side effects: the model serializers call composer.getBeanUid and setCachedBeanById, so
	 * the client's $id$ can later be mapped back to the same model.
	 */
	public static final ObjectMapper createGetterObjectMapper(ClientBindComposer composer) {

		final ObjectMapper objectMapper = new ObjectMapper();
		// A bean with no readable properties is written as {} instead of raising an error.
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Date types that have no serializer registered below fall back to Jackson's own
		// serializers, which with this feature off write text rather than numeric timestamps.
		objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		objectMapper.setPropertyNamingStrategy(new CustomizedDecapitalizer());
		objectMapper.registerModule(new SimpleModule() {
			@SuppressWarnings({"serial"})
			@Override
			public void setupModule(SetupContext context) {
				super.setupModule(context);

				// A float becomes a tagged object, for example 1.5f gives
				// {"_@t":"float","_@n":1.5,"_@s":...}, where _@s is the text from Classes.coerce.
				// readFloatValueInAny reads back only _@n.
				addSerializer(float.class, new JsonSerializer<Float>() {
					@Override
					public void serialize(Float value, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "float");
						gen.writeNumberField("_@n", value.floatValue());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});

				// Same tagged shape as float, with type "double". The next serializer registers
				// the same writer for the boxed Double.
				addSerializer(double.class, new JsonSerializer<Double>() {
					@Override
					public void serialize(Double value, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "double");
						gen.writeNumberField("_@n", value.doubleValue());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});

				addSerializer(Double.class, new JsonSerializer<Double>() {
					@Override
					public void serialize(Double value, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "double");
						gen.writeNumberField("_@n", value.doubleValue());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});

				// _@n carries epoch milliseconds from getTime(). readDateLongValueInAny reads this
				// number back.
				addSerializer(Date.class, new JsonSerializer<Date>() {
					@Override
					public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date");
						gen.writeNumberField("_@n", value.getTime());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});

				// _@n is midnight of the date read as UTC, so 1970-01-02 gives 86400000. The
				// LocalDate reader converts back with UTC too, so the calendar date survives the
				// round trip in any server zone.
				addSerializer(LocalDate.class, new JsonSerializer<LocalDate>() {
					@Override
					public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date$ld");
						gen.writeNumberField("_@n", value.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeStringField("_@f", "");
						gen.writeEndObject();
					}
				});

				// The local fields are read as UTC, so 1970-01-01T00:00:01 gives _@n = 1000. The
				// matching reader also uses UTC.
				addSerializer(LocalDateTime.class, new JsonSerializer<LocalDateTime>() {
					@Override
					public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date$ldt");
						gen.writeNumberField("_@n", value.toInstant(ZoneOffset.UTC).toEpochMilli());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeStringField("_@f", "");
						gen.writeEndObject();
					}
				});

				// The time is placed on today's date, so _@n changes from day to day for the same
				// time. The LocalTime reader keeps only the time part, so the date chosen here
				// does not affect the value read back.
				addSerializer(LocalTime.class, new JsonSerializer<LocalTime>() {
					@Override
					public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date$lt");
						gen.writeNumberField("_@n", value.atDate(LocalDate.now()).toInstant(ZoneOffset.UTC).toEpochMilli());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeStringField("_@f", "HH:mm:ss.SSS");
						gen.writeEndObject();
					}
				});

				// _@n is the real instant in epoch milliseconds. Unlike the local types, no _@f
				// field is written.
				addSerializer(ZonedDateTime.class, new JsonSerializer<ZonedDateTime>() {
					@Override
					public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						gen.writeStringField("_@t", "date$zdt");
						gen.writeNumberField("_@n", value.toInstant().toEpochMilli());
						gen.writeStringField("_@s", (String) Classes.coerce(String.class, value));
						gen.writeEndObject();
					}
				});

				// Writes a list model as {$id$, $lc$, $is$?, $sel$?, $sub$?, $mul$?, pageSize?,
				// totalSize}. $lc$ holds only the first part that composer.getPartialFromListModel
				// returns from offset 0. totalSize is always the full getSize(). On the reading
				// side, LCCollectionDeserializer turns such an object back into a collection by
				// taking $lc$.
				addSerializer(ListModel.class, new JsonSerializer<ListModel>() {
					@Override
					public void serialize(ListModel listModel, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						// The id and the cache entry use the model that was passed in, before any
						// swap below, so a later lookup by this id returns that model.
						final String encodedHash = composer.getBeanUid(listModel);
						composer.setCachedBeanById(encodedHash, listModel);
						//get cached/stored ListModel for selection
						final ListModel updateListModel = (ListModel) composer.modelToListModel.get(listModel);
						// From here on, the substitute model, if one exists, supplies the rows,
						// selection, flags and sizes.
						if (updateListModel != null)
							listModel = updateListModel;
						gen.writeStringField("$id$", encodedHash);
						Pair<List, Set> partialFromListModel = composer.getPartialFromListModel(listModel, 0);
						List partialData = partialFromListModel.x;
						Set partialSelection = partialFromListModel.y;
						gen.writeFieldName("$lc$");
						gen.writeStartArray();
						final boolean selectable = listModel instanceof Selectable;
						final SelectionControl sctrl = selectable ? ((Selectable) listModel).getSelectionControl() : null;
						//keep the isSelectable flag of each item
						final List<Boolean> isSelectableList = new ArrayList<>();

						for (final Object data : partialData) {
							// Map entries become {key, value}, with the key turned into text by
							// String.valueOf, so key 7 becomes "7".
							if (data instanceof Map.Entry) {
								gen.writeStartObject();
								final Map.Entry me = (Map.Entry) data;
								gen.writeStringField("key", String.valueOf(me.getKey()));
								gen.writeObjectField("value", me.getValue());
								gen.writeEndObject();
							} else {
								gen.writeObject(data);
							}
							// One flag is added per written row, so $is$ lines up index by index
							// with $lc$. It is only written when the model has a SelectionControl.
							if (sctrl != null) {
								isSelectableList.add(sctrl.isSelectable(data));
							}
						}
						gen.writeEndArray();

						//is selectable list
						if (sctrl != null) {
							gen.writeFieldName("$is$");
							gen.writeStartArray();
							for (Object data : isSelectableList) {
								gen.writeObject(data);
							}
							gen.writeEndArray();
						}
						// selection
						if (partialSelection != null) {
							gen.writeFieldName("$sel$");
							gen.writeStartArray();
							for (Object data : partialSelection) {
								gen.writeObject(data);
							}
							gen.writeEndArray();
						}

						//has sub
						if (listModel instanceof ListSubModel) {
							gen.writeBooleanField("$sub$", true);
						}
						//is multiple
						if (selectable && ((Selectable) listModel).isMultiple()) {
							gen.writeBooleanField("$mul$", true);
						}
						//has page
						if (listModel instanceof PageableModel) {
							PageableModel pm = (PageableModel) listModel;
							gen.writeNumberField("pageSize", pm.getPageSize());
						}
						// totalSize lets the client know how many rows exist beyond those in $lc$,
						// for example 1000 when $lc$ holds 50.
						gen.writeNumberField("totalSize", listModel.getSize());

						gen.writeEndObject();
					}
				});

				addSerializer(TreeModel.class, new JsonSerializer<TreeModel>() {
					@Override
					public void serialize(final TreeModel treeModel, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						// When the root is null, nothing at all is written for this value.
						final Object root = treeModel.getRoot();
						if (root != null) {
							gen.writeStartObject();
							final String encodedHash = composer.getBeanUid(treeModel);
							composer.setCachedBeanById(encodedHash, treeModel);

							gen.writeStringField("$id$", encodedHash);
							gen.writeFieldName("$lc$");
							// The number of nodes to write is taken from the composer's
							// modelRodSizeMap; the -1 default means no entry exists, and then the
							// root's child count is used instead.
							int countSize = (Integer) composer.modelRodSizeMap.getOrDefault(treeModel, -1);
							if (countSize < 0) {
								countSize = treeModel.getChildCount(root);
							}
							int startSize = 0;
							// For a pageable model, the first top-level child written is pageSize
							// × activePage: page size 10 on active page 2 starts at root child 20.
							// A negative active page keeps the start at 0.
							if (treeModel instanceof PageableModel) {
								final PageableModel pm = (PageableModel) treeModel;
								if (pm.getActivePage() >= 0) {
									startSize = pm.getPageSize() * pm.getActivePage();
								}
							}
							// path holds the index at each depth. It is changed in place for each
							// sibling and passed to the selection and open checks as that node's
							// path.
							int[] path = {0};
							final Counter counter = new Counter(startSize, countSize);

							int childCount = treeModel.getChildCount(root);
							gen.writeStartArray();
							// The desktop attribute holds the tree models whose children are all
							// written whether or not they are open. This needs a current
							// execution, so the serializer must run inside one.
							Set<TreeModel> renderAllTreeModel = (Set<TreeModel>) Executions.getCurrent().getDesktop().getAttribute("$RENDER_ALL_TREE_DATA$");
							boolean renderAllChildren = renderAllTreeModel != null && renderAllTreeModel.contains(treeModel);
							// The loop stops either at the last root child or when the counter
							// reports that countSize nodes have been written, whichever comes
							// first.
							for (int index = startSize; index < childCount && counter.hasNext(); index++) {
								path[path.length - 1] = index;
								writeNode(treeModel, treeModel.getChild(root, index), gen, serializers, counter, path, renderAllChildren);
							}
							gen.writeEndArray();

							if (treeModel instanceof PageableModel) {
								PageableModel pm = (PageableModel) treeModel;
								gen.writeNumberField("pageSize", pm.getPageSize());
								gen.writeNumberField("totalSize", pm.getTotalSize());
							}
							gen.writeBooleanField("$tm$", true);
							gen.writeEndObject();
						}
					}


					// Writes one node as {$data$, $selected$?, $opened$?, $children$?, toString}.
					// Each node written, at any depth, takes one unit of the counter, so
					// descendants of open nodes count toward the same limit as top-level nodes.
					private void writeNode(TreeModel treeModel, Object node, JsonGenerator jgen, SerializerProvider provider, Counter counter, int[] path, boolean renderAllChildren) throws IOException, JsonGenerationException {
						if (!counter.hasNext()) {
							return;
						}
						final boolean isLeaf = treeModel.isLeaf(node);
						if (isLeaf && !counter.contains()) {
							counter.increase();
							return;
						}
						jgen.writeStartObject();
						// When the node is outside the counter window, the object is still written
						// but $data$ is null.
						jgen.writeObjectField("$data$", counter.contains() ? node : null);
						counter.increase();
						//handle selection
						boolean treeSelectable = treeModel instanceof TreeSelectableModel;
						boolean selectable = treeModel instanceof Selectable;
						if (treeSelectable || selectable) {
							boolean selected = false;
							if (treeSelectable) {
								TreeSelectableModel treeSelectableModel = (TreeSelectableModel) Generics.cast(treeModel);
								// A node counts as selected if either its path is selected or the
								// node itself is selected. When both interfaces are implemented,
								// both checks are made.
								selected = treeSelectableModel.isPathSelected(path);
							}
							if (selectable) {
								Selectable selectableModel = (Selectable) Generics.cast(treeModel);
								selected = selected || selectableModel.isSelected(node);
							}
							if (selected) {
								jgen.writeObjectField("$selected$", true);
							}
						}

						//handle opened
						boolean isOpen = false;
						if (treeModel instanceof TreeOpenableModel) {
							TreeOpenableModel treeOpenableModel = (TreeOpenableModel) Generics.cast(treeModel);
							if (treeOpenableModel.isPathOpened(path)) {
								isOpen = true;
								jgen.writeObjectField("$opened$", isOpen);
							}
						}

						//retrieve children array $children$
						if (!isLeaf) {
							if (isOpen || renderAllChildren) {
								writeChildrenNodes(treeModel, node, jgen, provider, counter, path, renderAllChildren);
							} else {
								// A closed branch gets an empty $children$ array, which tells the
								// client it is a branch whose children were not sent. Leaves get
								// no $children$ field at all.
								jgen.writeArrayFieldStart("$children$");
								jgen.writeEndArray();
							}
						}
						//at the end of object always print "toString"
						jgen.writeFieldName("toString");
						// This writes a JavaScript function, not a JSON value, so the output is a
						// script object literal that the client must evaluate; a strict JSON
						// parser would reject it.
						jgen.writeRaw(": function() { return String(this.$data$);}");
						jgen.writeEndObject();
					}

					// Each child gets a path one element longer than its parent's, so a child of
					// [3] is visited as [3,0], [3,1] and so on. The parent's own array is left
					// unchanged while its siblings are visited.
					private void writeChildrenNodes(TreeModel treeModel, Object node, JsonGenerator jgen, SerializerProvider provider, Counter counter, int[] path, boolean renderAllChildren) throws IOException, JsonGenerationException {
						int childCount = treeModel.getChildCount(node);
						jgen.writeArrayFieldStart("$children$");
						path = addChildPath(path);
						for (int i = 0; i < childCount && counter.hasNext(); i++) {
							path[path.length - 1] = i;
							writeNode(treeModel, treeModel.getChild(node, i), jgen, provider, counter, path, renderAllChildren);
						}
						jgen.writeEndArray();
					}

					// Returns a new array with a trailing 0 slot, so writing the child index never
					// touches the caller's array.
					private int[] addChildPath(int[] path) {
						int arrLength = path.length;
						int[] retPath = new int[arrLength + 1];
						System.arraycopy(path, 0, retPath, 0, arrLength);
						return retPath;
					}

				});

				// Flattens the groups model into list rows and writes its first part under $lc$
				// like a list model. It then adds one field per group row and per group-foot row.
				// For rows [group, item, item, foot, group], this adds "$0$":"model:group",
				// "$0$$open$" = isGroupOpened(0), "$3$":"model:groupfoot", "$4$":"model:group" and
				// "$4$$open$" = isGroupOpened(1).
				addSerializer(GroupsModel.class, new JsonSerializer<GroupsModel>() {
					@Override
					public void serialize(GroupsModel groupsModel, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						// The LinkedHashMap keeps these extra fields in row order. They are only
						// written after $lc$ and $sel$ are complete.
						Map<String, String> groupInfo = new LinkedHashMap<>();
						gen.writeStartObject();
						final String encodedHash = composer.getBeanUid(groupsModel);
						composer.setCachedBeanById(encodedHash, groupsModel);

						gen.writeStringField("$id$", encodedHash);
						GroupsListModel listModel = GroupsListModel.toListModel(groupsModel);
						Pair<List, Set> partialFromListModel = composer.getPartialFromListModel(listModel, 0);
						List partialData = partialFromListModel.x;
						Set partialSelection = partialFromListModel.y;
						gen.writeFieldName("$lc$");
						gen.writeStartArray();
						int index = 0;
						int groupIndex = 0;
						for (Object data : partialData) {
							gen.writeObject(data);
							GroupingInfo dataInfo = listModel.getDataInfo(index);
							String openId;
							switch (dataInfo.getType()) {
								case 0: //group
									openId = "$" + index + "$$open$";
									// groupIndex counts only group rows, because isGroupOpened
									// takes the group's position among groups, not its row index.
									groupInfo.put(openId, String.valueOf(groupsModel.isGroupOpened(groupIndex++)));
									groupInfo.put("$" + index + "$", "model:group");
									break;
								case 1: //group foot
									groupInfo.put("$" + index + "$", "model:groupfoot");
									break;
								default:
									break;
							}
							index++;
						}
						gen.writeEndArray();
						// selection
						if (partialSelection != null) {
							gen.writeFieldName("$sel$");
							gen.writeStartArray();
							for (Object data : partialSelection) {
								gen.writeObject(data);
							}
							gen.writeEndArray();
						}
						for (Map.Entry<String, String> me : groupInfo.entrySet()) {
							gen.writeStringField(me.getKey(), me.getValue());
						}
						gen.writeEndObject();
					}
				});

				// All steps are written in full, not paged. $sel$ holds a single number, the
				// active index, rather than selected objects.
				addSerializer(StepModel.class, new JsonSerializer<StepModel>() {
					@Override
					public void serialize(StepModel stepModel, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						final String encodedHash = composer.getBeanUid(stepModel);
						composer.setCachedBeanById(encodedHash, stepModel);

						gen.writeStringField("$id$", encodedHash);
						final ListModel steps = stepModel.getSteps();
						final int size = steps.getSize();
						gen.writeArrayFieldStart("$lc$");
						for (int i = 0; i < size; i++) {
							gen.writeObject(steps.getElementAt(i));
						}
						gen.writeEndArray();
						gen.writeArrayFieldStart("$sel$");
						gen.writeNumber(stepModel.getActiveIndex());
						gen.writeEndArray();

						gen.writeEndObject();
					}
				});

				// Writes the column and head sizes, then "heads" as one array per head row with
				// columnSize headers in each, then every row under $lc$, then $sel$ if the model
				// is Selectable.
				addSerializer(MatrixModel.class, new JsonSerializer<MatrixModel>() {
					@Override
					public void serialize(MatrixModel matrixModel, JsonGenerator gen, SerializerProvider serializers) throws IOException {
						gen.writeStartObject();
						final String encodedHash = composer.getBeanUid(matrixModel);
						composer.setCachedBeanById(encodedHash, matrixModel);
						gen.writeStringField("$id$", encodedHash);

						//size
						gen.writeNumberField("columnSize", matrixModel.getColumnSize());
						gen.writeNumberField("headSize", matrixModel.getHeadSize());

						//id
						gen.writeStringField("$id$", encodedHash);

						//header
						gen.writeArrayFieldStart("heads");
						int headSize = matrixModel.getHeadSize();
						int columnSize = matrixModel.getColumnSize();
						for (int i = 0; i < headSize; i++) {
							gen.writeStartArray();
							Object head = matrixModel.getHeadAt(i);
							for (int j = 0; j < columnSize; j++) {
								gen.writeObject(matrixModel.getHeaderAt(head, j));
							}
							gen.writeEndArray();
						}
						gen.writeEndArray();

						//listcell
						gen.writeArrayFieldStart("$lc$");
						int rowSize = matrixModel.getSize();
						for (int i = 0; i < rowSize; i++) {
							gen.writeObject(matrixModel.getElementAt(i));
						}
						gen.writeEndArray();
						if (matrixModel instanceof Selectable) {
							final Set selection = ((Selectable) matrixModel).getSelection();
							//selection
							gen.writeFieldName("$sel$");
							gen.writeStartArray();
							for (Object data : selection) {
								gen.writeObject(data);
							}
							gen.writeEndArray();
						}
						gen.writeEndObject();
					}
				});

				//For WebApp
				addSerializer(WebApp.class, new JsonSerializer<WebApp>() {

					@Override
					public void serialize(WebApp webApp, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
						// This object and the Session, Desktop and Page objects below are written
						// only as their toString text, so Jackson never walks their properties.
						jgen.writeString(webApp.toString());
					}
				});

				//For Session
				addSerializer(Session.class, new JsonSerializer<Session>() {

					@Override
					public void serialize(Session session, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
						jgen.writeString(session.toString());
					}
				});

				//For Desktop
				addSerializer(Desktop.class, new JsonSerializer<Desktop>() {

					@Override
					public void serialize(Desktop desktop, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
						jgen.writeString(desktop.toString());
					}
				});

				//For Page
				addSerializer(Page.class, new JsonSerializer<Page>() {

					@Override
					public void serialize(Page page, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
						jgen.writeString(page.toString());
					}
				});

				//For Image:
				//RenderedImage, written as a PNG data URI
				addSerializer(RenderedImage.class, new JsonSerializer<RenderedImage>() {

					@Override
					public void serialize(RenderedImage image, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {

						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The image is encoded as PNG in memory and sent as a data URI string that
						// the client can use directly as an image source.
						ImageIO.write(image, "PNG", out);
						byte[] bytes = out.toByteArray();
						String base64bytes = Base64Coder.encodeLines(bytes);
						String src = "data:image/png;base64," + base64bytes;
						jgen.writeString(src);
					}
				});

				//org.zkoss.image.Image
				addSerializer(Image.class, new JsonSerializer<Image>() {

					@Override
					public void serialize(Image image, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {

						byte[] bytes = null;
						// Binary images give their bytes directly. The others are read from their
						// stream, which try-with-resources closes even when reading fails.
						if (image.isBinary()) {
							bytes = image.getByteData();
						} else {
							try (InputStream in = image.getStreamData()) {
								bytes = IOUtils.toByteArray(in);
							}
						}

						String base64bytes = Base64Coder.encodeLines(bytes);
						// The image's own format string is used as the MIME subtype, so a "gif"
						// image becomes data:image/gif;base64,....
						String src = "data:image/" + image.getFormat() + ";base64," + base64bytes;
						jgen.writeString(src);
					}
				});

				//For generic object: DynamicPropertied (ex. an entry with dynamic-property <n:* ...)
				addSerializer(DynamicPropertied.class, new JsonSerializer<DynamicPropertied>() {

					@Override
					public void serialize(DynamicPropertied dynamicPropertied, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
						// Only the dynamic properties are written, in the map's iteration order. A
						// null map gives {}.
						jgen.writeStartObject();
						final Map<String, Object> dynamicProperties = dynamicPropertied.getDynamicProperties();
						if (dynamicProperties != null) {
							for (Map.Entry<String, Object> me : dynamicProperties.entrySet()) {
								jgen.writeFieldName(me.getKey());
								jgen.writeObject(me.getValue());
							}
						}
						jgen.writeEndObject();
					}
				});

				addSerializer(boolean[].class, new StdArraySerializers.BooleanArraySerializer());
				// Jackson's ByteArraySerializer writes byte[] as one base64 string, not as an
				// array of numbers.
				addSerializer(byte[].class, new ByteArraySerializer());
				addSerializer(char[].class, new StdArraySerializers.CharArraySerializer());
				addSerializer(short[].class, new StdArraySerializers.ShortArraySerializer());
				addSerializer(int[].class, new StdArraySerializers.IntArraySerializer());
				addSerializer(long[].class, new StdArraySerializers.LongArraySerializer());
				addSerializer(float[].class, new StdArraySerializers.FloatArraySerializer());
				addSerializer(double[].class, new StdArraySerializers.DoubleArraySerializer());

				// register the serializers added above with the context
				context.addSerializers(_serializers);
				// wrap bean, collection, array and map serializers
				context.addBeanSerializerModifier(new BeanSerializerModifier() {
					// Bean serializers are wrapped in ExtraFieldSerializer and unknown-type
					// serializers in ExtraFieldUnknownSerializer, and both receive the composer. A
					// Class value is written as {name, "toString()"} instead of its plain name.
					// All other serializers pass through unchanged.
					public JsonSerializer<?> modifySerializer(
							SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {

						if (serializer instanceof BeanSerializerBase) {
							ExtraFieldSerializer s = new ExtraFieldSerializer((BeanSerializerBase) serializer);
							s.owner = composer;
							return s;
						} else if (serializer instanceof UnknownSerializer) { //extend UnknownSerializer to handle extra field
							return new ExtraFieldUnknownSerializer(serializer.handledType(), composer);
						} else if (serializer instanceof ClassSerializer) {
							return new ClassSerializer() {
								@Override
								public void serialize(Class<?> value, JsonGenerator g, SerializerProvider provider) throws IOException {
									g.writeStartObject();
									g.writeStringField("name", value.getName());
									g.writeFieldName("toString()");
									// Raw output again: the value is a script function, so the
									// result is not strict JSON.
									g.writeRaw(": function () {return String(this.name);}");
									g.writeEndObject();
								}
							};
						} else {
							return serializer;
						}
					}

					// Builds a javassist subclass of JsonSerializer at runtime and sends every
					// call on it to PartialCollectionSerializerProxyHandler, which holds Jackson's
					// default collection serializer and the composer. A new proxy class is made
					// each time Jackson asks for a collection serializer.
					@Override
					public JsonSerializer<?> modifyCollectionSerializer(
							SerializationConfig config, CollectionType valueType, BeanDescription beanDesc,
							JsonSerializer<?> serializer) {
						serializer = super.modifyCollectionSerializer(config, valueType, beanDesc, serializer);
						final ProxyFactory factory = new ProxyFactory();
						// With this off, javassist does not add a writeReplace method to the
						// generated class.
						factory.setUseWriteReplace(false);
						factory.setSuperclass(JsonSerializer.class);
						Class<?> proxyClass = factory.createClass();
						Object proxy;
						try {
							proxy = proxyClass.newInstance();
						} catch (Exception e) {
							// Instantiation failures are rethrown unchecked as UiException,
							// because this Jackson callback cannot throw checked exceptions.
							throw UiException.Aide.wrap(e);
						}
						((Proxy) proxy).setHandler(new PartialCollectionSerializerProxyHandler(serializer, composer));
						return (JsonSerializer) proxy;
					}

					// Same proxy construction as for collections, delegating to
					// PartialArraySerializerProxyHandler.
					@Override
					public JsonSerializer<?> modifyArraySerializer(
							SerializationConfig config, ArrayType valueType, BeanDescription beanDesc,
							JsonSerializer<?> serializer) {
						serializer = super.modifyArraySerializer(config, valueType, beanDesc, serializer);
						final ProxyFactory factory = new ProxyFactory();
						factory.setUseWriteReplace(false);
						factory.setSuperclass(JsonSerializer.class);
						Class<?> proxyClass = factory.createClass();
						Object proxy;
						try {
							proxy = proxyClass.newInstance();
						} catch (Exception e) {
							throw UiException.Aide.wrap(e);
						}
						((Proxy) proxy).setHandler(new PartialArraySerializerProxyHandler(serializer, composer));
						return (JsonSerializer) proxy;
					}

					@Override
					public JsonSerializer<?> modifyMapSerializer(
							SerializationConfig config, MapType valueType, BeanDescription beanDesc,
							JsonSerializer<?> serializer) {

						// Only Jackson's MapSerializer is wrapped, in ExtraMapEntrySerializer with
						// the composer; any other map serializer is returned unchanged.
						if (serializer instanceof MapSerializer) {
							ExtraMapEntrySerializer s = new ExtraMapEntrySerializer((MapSerializer) serializer);
							s.owner = composer;
							return s;
						} else {
							return serializer;
						}
					}
				});
			}
		});

		//skip the tree structure members of TreeNode
		objectMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
			@Override
			public boolean hasIgnoreMarker(final AnnotatedMember m) {
				List<String> exclusions = new ArrayList<>();
				if (TreeNode.class.isAssignableFrom(m.getDeclaringClass())) {
					final String name = m.getName();
					switch (name) {
						case "getChildren":
						case "getParent":
						case "getModel":
						case "getChildCount":
						case "isLeaf":
							return true;
					}
				}
				// Members not skipped above still follow Jackson's normal ignore annotations.
				return exclusions.contains(m.getName())
						|| super.hasIgnoreMarker(m);
			}
		});

		return objectMapper;
	}

	/**
	 * Writes a null of a date type in the same tagged shape as a real value, for example LocalTime
	 * gives {"_@t":"date$lt","_@n":null,"_@s":""}. readDateLongValueInAny returns null when _@n is
	 * null, so null survives the round trip. Any other class is written as a plain JSON null.
	 */
	static void serializeNULLObject(Class clz, JsonGenerator gen) throws IOException {
		if (clz.equals(Date.class) || clz.equals(LocalDate.class) || clz.equals(LocalDateTime.class) || clz.equals(LocalTime.class) || clz.equals(ZonedDateTime.class)) {
			String type = "date";
			if (clz.equals(LocalDate.class)) {
				type += "$ld";
			} else if (clz.equals(LocalDateTime.class)) {
				type += "$ldt";
			} else if (clz.equals(LocalTime.class)) {
				type += "$lt";
			} else if (clz.equals(ZonedDateTime.class)) {
				type += "$zdt";
			}

			gen.writeStartObject();
			gen.writeStringField("_@t", type);
			gen.writeNullField("_@n");
			gen.writeStringField("_@s", "");
			gen.writeEndObject();
		} else {
			gen.writeNull();
		}

	}

	/**
	 * Tracks how many tree nodes have been written against a window that ends at start + count.
	 * The AtomicIntegers are used as mutable int holders that are shared across the recursive
	 * writeNode calls.
	 */
	private static class Counter {
		private AtomicInteger _start;
		private AtomicInteger _count;
		private final int _end;

		/**
		 * Both cursors begin at start, so Counter(20, 10) has _end = 30, and writing stops after
		 * 10 calls to increase().
		 */
		Counter(int start, int count) {
			_start = new AtomicInteger(start);
			_count = new AtomicInteger(start);
			_end = start + count;
		}

		/**
		 * Stays true until as many nodes as count have been passed to increase().
		 */
		public boolean hasNext() {
			return _start.get() < _end;
		}

		/**
		 * True when the next node is inside the window, so its data is written.
		 */
		public boolean contains() {
			return _count.get() == _start.get() && _count.get() < _end;
		}

		/**
		 * Moves _start forward only while _count has caught up with it, then always moves _count,
		 * so one call accounts for exactly one node.
		 */
		public void increase() {
			if (_count.get() >= _start.get()) {
				_start.incrementAndGet();
			}
			_count.incrementAndGet();
		}
	}

	//-- ignorables --//
	private static class ObjectMapperBeanDeserializer extends BeanDeserializer {

		protected ObjectMapperBeanDeserializer(BeanDeserializerBase src) {
			super(src);
		}

		/**
		 * Jackson calls this when a bean cannot be built with its default constructor alone. The
		 * whole object is read into a tree first. If it has a text $id$ and the reader has a
		 * "$composer$" attribute, the cached bean is returned as it is, and none of the incoming
		 * fields are applied.
		 */
		@Override
		protected Object deserializeFromObjectUsingNonDefault(JsonParser p, DeserializationContext ctxt)
				throws IOException {

			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("$id$");
			if (node instanceof TextNode) {
				ClientBindComposer composer = (ClientBindComposer) ctxt.getAttribute("$composer$");
				if (composer != null) {
					return composer.getCachedBeanById(((TextNode) node).asText());
				}
			} else if (treeNode instanceof NullNode) {
				return null;
			}
			// the object was read whole above: the base deserializer reads it again from the tree, at its first field
			JsonParser treeParser = treeNode.traverse(p.getCodec());
			// The first call gives START_OBJECT and the second gives the first FIELD_NAME (or
			// END_OBJECT for {}), which is where the base method expects the parser to be.
			treeParser.nextToken();
			treeParser.nextToken();
			return super.deserializeFromObjectUsingNonDefault(treeParser, ctxt);
		}

	}

	/**
	 * Makes the setter mappers accept what the getter mapper writes. The $id$ and $map$ keys are
	 * skipped in beans and maps. Collection values wrapped in $lc$ are unwrapped, Sets keep the
	 * client's order, and beans with $id$ can be resolved to stored beans.
	 */
	static private class BeanDeserializerModifierForIgnorables extends BeanDeserializerModifier {
		private static final Set<String> IGNORABLES = new HashSet<>(Arrays.asList("$id$", "$map$"));

		/**
		 * Adding these as ignorable means they are skipped without error, even in the strict
		 * mapper that fails on unknown properties.
		 */
		public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc,
				BeanDeserializerBuilder builder) {
			for (String ignorable : IGNORABLES) {
				builder.addIgnorable(ignorable);
			}
			return builder;
		}

		@Override
		public JsonDeserializer<?> modifyMapDeserializer(DeserializationConfig config, MapType type,
				BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
			((MapDeserializer) deserializer).setIgnorableProperties(IGNORABLES);
			return deserializer;
		}

		@Override
		public JsonDeserializer<?> modifyCollectionDeserializer(DeserializationConfig config, CollectionType type,
				BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
			if (deserializer instanceof CollectionDeserializer) {
				if (Set.class.isAssignableFrom(type.getRawClass())) {
					// Set targets get a LinkedHashSet, so elements keep the order they arrived in
					// from the client.
					return new LCCollectionDeserializer((CollectionDeserializer) deserializer) {
						protected Collection<Object> createDefaultInstance(final DeserializationContext ctxt) throws IOException {
							return new LinkedHashSet<Object>();
						}

						// Jackson makes a new instance through withResolved when it contextualizes
						// the deserializer, so the LinkedHashSet choice has to be repeated in that
						// copy or it would be lost.
						@Override
						protected CollectionDeserializer withResolved(JsonDeserializer dd, JsonDeserializer vd,
								TypeDeserializer vtd, NullValueProvider nuller, Boolean unwrapSingle) {
							return new LCCollectionDeserializer(getContentType(), vd, vtd,
									_valueInstantiator, dd, nuller, unwrapSingle) {
								protected Collection createDefaultInstance(final DeserializationContext ctxt) throws IOException {
									return new LinkedHashSet<Object>();
								}
							};
						}
					};
				} else {
					return new LCCollectionDeserializer((CollectionDeserializer) deserializer);
				}
			} else if (deserializer instanceof StringCollectionDeserializer) {
				//wrap the string collection deserializer in a javassist proxy
				final ProxyFactory factory = new ProxyFactory();
				factory.setUseWriteReplace(false);
				factory.setSuperclass(JsonDeserializer.class);
				Class<?> proxyClass = factory.createClass();
				Object proxy;
				try {
					proxy = proxyClass.newInstance();
				} catch (Exception e) {
					throw UiException.Aide.wrap(e);
				}
				((Proxy) proxy).setHandler(new StringCollectionDeserializerProxyHandler(deserializer));
				return (JsonDeserializer) proxy;
			}

			return super.modifyCollectionDeserializer(config, type, beanDesc, deserializer);
		}

		private static class LCCollectionDeserializer extends CollectionDeserializer {

			protected LCCollectionDeserializer(CollectionDeserializer src) {
				super(src);
			}

			public LCCollectionDeserializer(JavaType collectionType,
					JsonDeserializer<Object> valueDeser,
					TypeDeserializer valueTypeDeser,
					ValueInstantiator valueInstantiator,
					JsonDeserializer<Object> delegateDeser,
					NullValueProvider nuller,
					Boolean unwrapSingle) {
				super(collectionType, valueDeser, valueTypeDeser, valueInstantiator, delegateDeser, nuller, unwrapSingle);
			}

			/**
			 * Returning the subclass keeps the $lc$ unwrapping after contextualization; the base
			 * method would return a plain CollectionDeserializer.
			 */
			@Override
			protected CollectionDeserializer withResolved(JsonDeserializer dd, JsonDeserializer vd, TypeDeserializer vtd, NullValueProvider nuller, Boolean unwrapSingle) {
				return new LCCollectionDeserializer(getContentType(), vd, vtd,
						_valueInstantiator, dd, nuller, unwrapSingle) {
				};
			}

			@Override
			public Collection<Object> deserialize(JsonParser p, DeserializationContext ctxt)
					throws IOException {
				// A value written as an object by the model serializers, with $lc$ holding the
				// rows, is read here as a plain collection. Tokens are scanned until the first
				// field named $lc$ in token order, then the parser is moved onto its value. If
				// input ends first, the value is handled as an unexpected token. The fields after
				// $lc$ (e.g. $sel$, totalSize) are skipped up to the object's end.
				final boolean wrapped = !p.isExpectedStartArrayToken();
				// For example, {"$id$":"a","$lc$":[1,2],"totalSize":2} read as a List gives [1,2],
				// and a plain [1,2] is read directly.
				if (wrapped) { //if is not array, we assume it has $lc$
					while (true) {
						final JsonToken t = p.nextToken();
						if (t == null) {
							return (Collection<Object>) ctxt.handleUnexpectedToken(handledType(), p);
						}
						if ("$lc$".equals(p.currentName())) {
							p.nextToken();
							break;
						}
					}
				}
				// The parser now sits on the array's START_ARRAY, as the base deserializer
				// requires.
				final Collection<Object> result = super.deserialize(p, ctxt);
				while (wrapped && p.nextToken() == JsonToken.FIELD_NAME) {
					p.nextToken();
					p.skipChildren();
				}
				return result;
			}
		}

		/**
		 * Every standard bean deserializer is replaced by ObjectMapperBeanDeserializer, so the
		 * $id$ lookup applies wherever Jackson takes the non-default path.
		 */
		@Override
		public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
			//use `ObjectMapperBeanDeserializer` for $id$
			if (deserializer instanceof BeanDeserializer) {
				return new ObjectMapperBeanDeserializer((BeanDeserializer) deserializer);
			}
			return super.modifyDeserializer(config, beanDesc, deserializer);
		}

		public List<BeanPropertyDefinition> updateProperties(DeserializationConfig config, BeanDescription beanDesc,
				List<BeanPropertyDefinition> propDefs) {
			// drop the ignorable properties from the bean definitions
			List<BeanPropertyDefinition> newPropDefs = new ArrayList<>();
			// A bean property named $id$ or $map$ is removed from the definitions, so it is never
			// set from incoming JSON.
			for (final BeanPropertyDefinition propDef : propDefs) {
				if (!IGNORABLES.contains(propDef.getName())) {
					newPropDefs.add(propDef);
				}
			}
			return newPropDefs;
		}
	}

	// helper method to read float value
	private static Float readFloatValueInAny(JsonParser p) throws IOException {
		try {
			// Accepts a tagged object (reads _@n), a bare int, any other numeric node, or text.
			// For example {"_@n":3} gives 3.0f, "2.5" gives 2.5f, and "" gives 0f. Read failures
			// are rethrown as OperationException.
			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("_@n");
			if (node != null) {
				if (node instanceof IntNode) {
					return ((IntNode) node).floatValue();
				} else {
					return ((NumericNode) node).floatValue();
				}
			} else if (treeNode instanceof IntNode) {
				return ((IntNode) treeNode).floatValue();
			} else if (treeNode instanceof TextNode) {
				final String text = ((TextNode) treeNode).asText();
				return text.isEmpty() ? 0f : Float.parseFloat(text);
			}
			return ((NumericNode) treeNode).floatValue();
		} catch (IOException e) {
			throw new OperationException("Fail to read float value", e);
		}
	}

	// helper method to read double value
	private static Double readDoubleValueInAny(JsonParser p) throws IOException {
		try {
			// Same rules as the float reader, giving doubles. A non-integer _@n or bare value is
			// read as a DoubleNode.
			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("_@n");
			if (node != null) {
				if (node instanceof IntNode) {
					return ((IntNode) node).doubleValue();
				} else {
					return ((DoubleNode) node).doubleValue();
				}
			} else if (treeNode instanceof IntNode) {
				return ((IntNode) treeNode).doubleValue();
			} else if (treeNode instanceof TextNode) {
				final String text = ((TextNode) treeNode).asText();
				return text.isEmpty() ? 0d : Double.parseDouble(text);
			}
			return ((DoubleNode) treeNode).doubleValue();
		} catch (IOException e) {
			throw new OperationException("Fail to read double value", e);
		}
	}

	// helper method to read date Long value in any direction
	private static Long readDateLongValueInAny(JsonParser p) throws IOException {
		try {
			// A tagged _@n of null gives null. Jackson parses small millisecond values such as
			// 86400000 as IntNode and larger ones as LongNode, so both are widened to long. A bare
			// int or long is also accepted, and any other node type raises OperationException.
			com.fasterxml.jackson.core.TreeNode treeNode = p.getCodec().readTree(p);
			com.fasterxml.jackson.core.TreeNode node = treeNode.get("_@n");
			if (node != null) {
				if (node instanceof NullNode) {
					return null;
				} else if (node instanceof IntNode) {
					return (long) ((IntNode) node).intValue();
				} else {
					return ((LongNode) node).longValue();
				}
			}
			long val;
			if (treeNode instanceof IntNode) {
				val = ((IntNode) treeNode).intValue();
			} else if (treeNode instanceof LongNode) {
				val = ((LongNode) treeNode).longValue();
			} else {
				throw new OperationException("Unkown node type to read long value: " + treeNode.getClass().getName());
			}
			return val;
		} catch (IOException e) {
			throw new OperationException("Fail to read long value", e);
		}
	}

	/**
	 * Shared by both setter mappers. Each date deserializer reads epoch milliseconds through
	 * readDateLongValueInAny and returns null when the tagged value carries a null _@n.
	 */
	private static final SimpleModule SIMPLE_MODULE = new SimpleModule() {
		@Override
		public void setupModule(SetupContext context) {
			super.setupModule(context);
			//java.sql.Timestamp
			addDeserializer(Timestamp.class, new JsonDeserializer<Timestamp>() {
				@Override
				public Timestamp deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					return new Timestamp(longValue);
				}
			});

			//java.sql.Time
			addDeserializer(Time.class, new JsonDeserializer<Time>() {
				@Override
				public Time deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					return new Time(longValue);
				}
			});

			//java.util.Date
			addDeserializer(Date.class, new JsonDeserializer<Date>() {
				@Override
				public Date deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					return new Date(longValue);
				}
			});

			//java.time.LocalDate
			addDeserializer(LocalDate.class, new JsonDeserializer<LocalDate>() {
				@Override
				public LocalDate deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					return LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue), ZoneOffset.UTC).toLocalDate(); // written as UTC
				}
			});

			//java.time.LocalDateTime
			addDeserializer(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
				@Override
				public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					// Milliseconds are read as UTC, the same offset the LocalDateTime serializer
					// used.
					return LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue), ZoneOffset.UTC);
				}
			});

			//java.time.LocalTime
			addDeserializer(LocalTime.class, new JsonDeserializer<LocalTime>() {
				@Override
				public LocalTime deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					// Only the time part is kept, so the date the serializer attached has no
					// effect.
					return LocalDateTime.ofInstant(Instant.ofEpochMilli(longValue), ZoneOffset.UTC).toLocalTime();
				}
			});

			//java.time.ZonedDateTime
			addDeserializer(ZonedDateTime.class, new JsonDeserializer<ZonedDateTime>() {
				@Override
				public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					final Long longValue = readDateLongValueInAny(p);
					if (longValue == null) {
						return null;
					}
					// The clock fields come from Timestamp.toLocalDateTime, which uses the JVM
					// default zone. The zone from TimeZones.getCurrent() is then attached to those
					// same clock fields without shifting them.
					return new Timestamp(longValue).toLocalDateTime().atZone(ZoneId.of(TimeZones.getCurrent().getID()));
				}
			});

			// Both the primitive and boxed float and double types use the tolerant readers, so
			// tagged objects, bare numbers and text are all accepted.
			addDeserializer(float.class, new JsonDeserializer<Float>() {
				@Override
				public Float deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					return readFloatValueInAny(p);
				}
			});

			addDeserializer(double.class, new JsonDeserializer<Double>() {
				@Override
				public Double deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					return readDoubleValueInAny(p);
				}
			});

			addDeserializer(Float.class, new JsonDeserializer<Float>() {
				@Override
				public Float deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					return readFloatValueInAny(p);
				}
			});

			addDeserializer(Double.class, new JsonDeserializer<Double>() {
				@Override
				public Double deserialize(JsonParser p, DeserializationContext ctxt)
						throws IOException, JsonProcessingException {
					return readDoubleValueInAny(p);
				}
			});

			// register the deserializers added above with the context
			context.addDeserializers(_deserializers);
		}
	};

	/**
	 * Uses a deserialization context built from Jackson's bean factory with the ignorables
	 * modifier; the null arguments leave the JSON factory and serializer provider at their
	 * defaults. Unknown JSON properties are ignored.
	 */
	public static final ObjectMapper SETTER_OBJECT_MAPPER =new ObjectMapper(null, null, new DefaultDeserializationContext.Impl(BeanDeserializerFactory.instance
			.withDeserializerModifier(new BeanDeserializerModifierForIgnorables())))
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		.registerModule(SIMPLE_MODULE);

	/**
	 * Same setup as above, but an unknown property raises an error. $id$ and $map$ are still
	 * accepted because they are registered as ignorables.
	 */
	public static final ObjectMapper SETTER_OBJECT_MAPPER_ON_FAIL = new ObjectMapper(null, null, new DefaultDeserializationContext.Impl(BeanDeserializerFactory.instance
			.withDeserializerModifier(new BeanDeserializerModifierForIgnorables())))
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true) //strict mode
		.registerModule(SIMPLE_MODULE);

	/**
	 * The value is converted through Jackson tokens into the raw class only, so generic arguments
	 * are dropped. No "$composer$" attribute is set, so objects with $id$ are read as ordinary
	 * beans, not looked up.
	 */
	public static <T> T convert(Object fromValue, Class<? extends T> toValueType) {
		return (T) SETTER_OBJECT_MAPPER.convertValue(fromValue, TypeFactory.rawClass(toValueType));
	}

	@SuppressWarnings("resource")
	public static <T> T convert(final ClientBindComposer composer, Object fromValue, ParameterizedType type) {
		try {
			try (TokenBuffer buf = new TokenBuffer(SETTER_OBJECT_MAPPER_ON_FAIL, false)) {
				TokenBuffer tb = buf;
				// When this feature is on, floating-point numbers in the buffer are kept as
				// BigDecimal, so the reader receives them without rounding.
				if (SETTER_OBJECT_MAPPER_ON_FAIL.isEnabled(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)) {
					tb = tb.forceUseOfBigDecimal(true);
				}
				// Root wrapping is turned off so the buffer holds the bare value that the reader
				// expects.
				SerializationConfig config = SETTER_OBJECT_MAPPER_ON_FAIL.getSerializationConfig().without(SerializationFeature.WRAP_ROOT_VALUE);
				((DefaultSerializerProvider) SETTER_OBJECT_MAPPER_ON_FAIL.getSerializerProvider())
					.createInstance(config, SETTER_OBJECT_MAPPER_ON_FAIL.getSerializerFactory())
					.serializeValue(tb, fromValue);
				// use the TokenBuffer as JsonParser
				JsonParser p = tb.asParser();
				return SETTER_OBJECT_MAPPER_ON_FAIL.readerFor(TypeFactory
					.defaultInstance()
					.constructParametricType((Class) type.getRawType(), Arrays
						.stream(type.getActualTypeArguments())
						.map(t -> (Class) t)
						.collect(Collectors.toList())
						.toArray(new Class[0])))
					.withAttribute("$composer$", composer)
					.readValue(p);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * True only when the field has exactly one setter and that setter's first parameter is String.
	 * No setter, or overloads such as setValue(String) plus setValue(int), give false.
	 */
	public static final boolean isPropertyLoadStringType(final Class<?> compClz, final String field) {
		final Method[] setter = ReflectionUtil.getSetter(compClz, field);
		if (setter != null && setter.length == 1) {
			return setter[0].getParameterTypes()[0] == String.class;
		} else {
			return false;
		}
	}

}
