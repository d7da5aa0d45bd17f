/*
 * Serves as the composer and AU request handler that carries ZK data binding to the client.
 * doBeforeComposeChildren resolves the view model, binder and validation messages from the root
 * component's annotations. doAfterCompose then walks the component tree, records each component's
 * binding annotations as a map the client can read, and hooks list, tree and step models so that
 * changes to them reach the client. At render time, renderProperties writes the view model as
 * JSON. Later client requests arrive through service, which uses beans cached by id, the model
 * maps filled during binding, and the binder to apply selections, paging, validation and view
 * model commands.
 */
package org.zkoss.clientbind;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.bind.BindContext;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;
import org.zkoss.bind.Converter;
import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.AutoNotifyChange;
import org.zkoss.bind.annotation.HistoryPopState;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.bind.impl.AbstractAnnotatedMethodInvoker;
import org.zkoss.bind.impl.AnnotationUtil;
import org.zkoss.bind.impl.BindContextImpl;
import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.impl.BindEvaluatorXUtil;
import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.bind.impl.MiscUtil;
import org.zkoss.bind.impl.ParamCall;
import org.zkoss.bind.impl.PropertyImpl;
import org.zkoss.bind.impl.SimpleBindXelContext;
import org.zkoss.bind.impl.SystemConverters;
import org.zkoss.bind.impl.ValidationMessagesImpl;
import org.zkoss.bind.init.ViewModelAnnotationResolvers;
import org.zkoss.bind.proxy.FormProxyObject;
import org.zkoss.bind.proxy.ProxyHelper;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.bind.sys.debugger.BindingAnnotationInfoChecker;
import org.zkoss.bind.sys.debugger.DebuggerFactory;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.clientbind.ui.util.ObjectMappers;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.ClassResolver;
import org.zkoss.lang.Classes;
import org.zkoss.lang.ImportedClassResolver;
import org.zkoss.lang.Library;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.util.CacheMap;
import org.zkoss.util.EmptyCacheMap;
import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.util.Maps;
import org.zkoss.util.Pair;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zel.PropertyNotFoundException;
import org.zkoss.zel.impl.lang.EvaluationContext;
import org.zkoss.zel.impl.lang.ExpressionBuilder;
import org.zkoss.zel.impl.parser.Node;
import org.zkoss.zel.impl.util.ReflectionUtil;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.HistoryPopStateEvent;
import org.zkoss.zk.ui.event.SerializableEventListener;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.impl.VolatilePage;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.metainfo.ComponentInfo;
import org.zkoss.zk.ui.metainfo.NodeInfo;
import org.zkoss.zk.ui.metainfo.TemplateInfo;
import org.zkoss.zk.ui.select.Selectors;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.PageCtrl;
import org.zkoss.zk.ui.util.Callback;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.ComponentActivationListener;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zk.ui.util.ComposerExt;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zk.ui.util.TemplateCtrl;
import org.zkoss.zkmax.bind.proxy.ProxyHelperEx;
import org.zkoss.zkmax.zul.Cascader;
import org.zkoss.zkmax.zul.Chosenbox;
import org.zkoss.zkmax.zul.Organigram;
import org.zkoss.zkmax.zul.StepModel;
import org.zkoss.zkmax.zul.Stepbar;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.GroupsModel;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListSubModel;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.PageableModel;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.event.PagingEvent;
import org.zkoss.zul.event.TreeDataListener;
import org.zkoss.zul.ext.Paginal;
import org.zkoss.zul.ext.Selectable;
import org.zkoss.zul.ext.TreeOpenableModel;
import org.zkoss.zul.ext.TreeSelectableModel;
import org.zkoss.zul.impl.GroupsListModel;
import org.zkoss.zuti.zul.ForEach;

/**
 * Composer for ClientBinder.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ClientBindComposer<T extends Component> implements Composer<T>, ComposerExt<T>, Serializable, AuService,
        ComponentActivationListener {

    private static final long serialVersionUID = 2021090112065023L;

    protected static final Logger log = LoggerFactory.getLogger(ClientBindComposer.class);
    // Attribute key whose value on the root component is the name the view model was stored under;
    // initViewModel sets it, and renderProperties uses it as the key of the serialized view model.
    public static final String VM_ID = "$VM_ID$";
    // Attribute key naming the binder attribute; traverseComponentBindings stops at any child that
    // carries it, so a nested binder's subtree is left to its own composer.
    public static final String BINDER_ID = "$BINDER_ID$";
    // Attribute key holding the name under which initValidationMessages stored the monitored
    // ValidationMessages; renderProperties renders that name only when the key is set.
    protected static final String VALIDATION_MESSAGE_ID = "$VMSG_ID$";

    //annotation
    protected static final String ID_ANNO = "id";
    protected static final String INIT_ANNO = "init";

    // Annotation and property names matched against ZUL annotations while the bindings map is
    // built and while the view model, binder and validation messages are initialized.
    protected static final String VALUE_ANNO_ATTR = "value";
    public static final String FORM_ATTR = "form";
    public static final String VIEW_MODEL_ATTR = "viewModel";
    protected static final String BINDER_ATTR = "binder";
    protected static final String VALIDATION_MESSAGES_ATTR = "validationMessages";
    protected static final String CHILDREN_ATTR = "children";
    protected static final String MODEL_ATTR = "model";
    protected static final String QUEUE_NAME_ANNO_ATTR = "queueName";
    protected static final String QUEUE_SCOPE_ANNO_ATTR = "queueScope";

    //command
    protected static final String UPDATE_BINDING_CMD = "$ubc$";
    // Command tokens compared in service with the part of the client's "cmd" value before the
    // first "$__$"; any other token is treated as a view model command in the default branch.
    protected static final String UPDATE_BINDING_DATA = "$ubd$";
    protected static final String UPDATE_SELECTION_DATA = "$usc$";
    protected static final String VALIDATE_BINDING_CMD = "$vbc$";
    protected static final String VALIDATE_BINDING_DATA = "$vbd$";
    protected static final String VALIDATE_BINDING_PROPERTY = "$vbp$";
    protected static final String VALIDATE_BINDING_COMPONENT_PROPERTY = "$vbcp$";
    protected static final String VALIDATE_SAVE_FORM_BINDING = "$vsfb$";
    protected static final String REMOTE_EL_CMD = "$rec$";
    protected static final String REMOTE_CONVERTER_CMD = "$rcc$";
    // Key of a list inside command arguments; processRemoteArgs replaces each argument named in
    // that list with its resolved remote EL value before the command runs.
    protected static final String REMOTE_CMD_ARG = "$rca$";
    protected static final String FORM_SAVE_CMD = "$fsc$";
    protected static final String FETCH_BEAN_DATA_CMD = "$fbdc$";
    protected static final String REMOTE_CLEAR_VALIDATION_MESSAGE_CMD = "$rcvmc$";
    protected static final String TREEITEM_OPEN_CMD = "$tioc$";
    protected static final String GROUP_OPEN_CMD = "$gpoc$";
    protected static final String TREE_MODEL_SELECTION_CMD = "$tmsc$";
    protected static final String LIST_MODEL_SELECTION_CMD = "$lmsc$";
    protected static final String LIST_SUBMODEL_CMD = "$lsmc$";
    protected static final String LIST_SUBMODEL_SELECTION_CMD = "$lsmsc$";

    // Key carrying a bean id produced by getBeanUid in client JSON; service and doValidate use it
    // to look the bean up in idMappings, and a trailing "$$" marks a form proxy.
    public static final String BEAN_UID = "$id$";
    public static final String IMMUTABLE = "$im$";
    protected static final String TO_STRING_CONVERTER = "$tsc$";
    // Private command tokens handled only by the switch in service, each passed to its own command
    // processor.
    private static final String CREATE_TEMPLATE_COMMAND = "$ctc$";
    private static final String INCLUDE_TEMPLATE_COMMAND = "$itc$";
    private static final String CREATE_VIEW_MODEL_COMMAND = "$cvc$";
    private static final String ON_DATA_LOADING_COMMAND = "$odl$";
    private static final String PROCESS_PAGING_MODEL_COMMAND = "$ppmc$";
    // Property names under which renderProperties writes the view model data and the validation
    // messages name.
    private static final String AT_VM = "'@vm'";
    private static final String AT_VMSG = "'@vmsg'";
    // Key inside the rendered view model data that holds the simple names of the page's imported
    // classes.
    private static final String IMPORTED_CLASS = "$imclz$";

    // Component attribute that receives the bindings map built by processComponentBindings0 for
    // that component.
    public static final String CLIENT_BINDINGS = "$CLIENT_BINDINGS$";
    public static final String ROD_SIZE = "$ROD_SIZE$";
    public static final String COMMAND_EVENT = "$cevt$";
    public static final String COMMAND_TRACKING_ARGUMENTS = "$cta$";
    // Argument key read back after a view model command; its value is sent to the client with the
    // same command string.
    public static final String COMMAND_TRACKING_ARGUMENTS_CHANGES = "$ctac$";
    public static final String WRAPPED_TYPE = "_@t";
    public static final String WRAPPED_RAW_VALUE = "_@n";
    public static final String WRAPPED_STRING_VALUE = "_@s";
    public static final String WRAPPED_FORMAT_VALUE = "_@f";

    public static final String LOCAL_DATE_POSTFIX = "$ld";
    public static final String LOCAL_DATE_TIME_POSTFIX = "$ldt";
    public static final String LOCAL_TIME_POSTFIX = "$lt";
    public static final String ZONED_DATE_TIME = "$zdt";

    // Attribute set on the view while a model is changed on the client's behalf; each place that
    // sets it removes it in a finally block, so it never outlives the change, including when that
    // change throws.
    public static final String DISABLE_CLIENT_UPDATE = "$DISABLE_CLIENT_UPDATE$";
    // Desktop attribute holding the set of tree models bound to a Tree with an "open" annotation
    // in a template, or to a Cascader.
    public static final String RENDER_ALL_TREE_DATA = "$RENDER_ALL_TREE_DATA$";

    // data model
    transient ObjectMapper objectMapper;

    // Starts as the composer itself; doBeforeComposeChildren0 replaces it with the object from
    // initViewModel and, when auto notify change applies, with a proxy of it.
    Object viewModel;
    // Built lazily by getEvaluatorX with whatever view is set at that moment.
    private BindEvaluatorX _evalx;
    // component
    Component view;
    // Assigned in doBeforeComposeChildren0; most of the binding and request handling code
    // dereferences it, so it must run first.
    private ClientBinder _binder;
    // Maps bean ids to beans for lookups by client requests; renderProperties clears it before
    // writing the view model, and setCachedBeanById adds to it.
    final Map<String, Object> idMappings = new HashMap<>();
    // Stays null outside initCachedFormBeans and clearCachedFormBeans, so setCachedFormBeanById
    // does nothing and getCachedFormBeanById returns null while it is null.
    private Map<String, Object> formIdMappings = null;

    // Keyed by bean id, then by property name, giving the properties notifyDependsOn must notify
    // when that property changes.
    public final Map<String, Map<String, Set<String>>> dependsOnMap = new HashMap<>(1);

    // Maps each model object read from a binding expression to the ListModel actually in use,
    // which may be a converter's result; service and the paging helpers look models up through it.
    public final Map<Object, ListModel> modelToListModel = new HashMap<>(1);
    public final Map<Object, TreeModel> modelToTreeModel = new HashMap<>(1);
    public final Map<Object, StepModel> modelToStepModel = new HashMap<>(1);
    // Rows sent to the client per load for a model; getPartialFromModel and
    // getPartialFromListModel cut their windows by this size.
    public final Map<Object, Integer> modelRodSizeMap = new HashMap<>(1);
    // Reverse index from model (or the NULL placeholder) to the components bound to it; when the
    // last component is removed, the model's entries in the three model maps are dropped too.
    final Map<Object, List<Component>> modelToComponents = new HashMap<>(1);
    // Per component, the binding info and the model it is currently bound to; notifyPropertyChange
    // walks it to rebind models whose expression base changed.
    private final Map<Component, Pair<ComponentBindInfo, Object>> componentToModel = new HashMap<>(1);

    // converter
    private Map<String, Converter> _converters = new HashMap<>();

    // life cycle
    private static final Map<Class<?>, List<Method>> _afterComposeMethodCache = BinderImpl.DISABLE_METHOD_CACHE
            ? new EmptyCacheMap<>() :
            new CacheMap<>(600, 1800000);
    // Same as the @AfterCompose cache, but for @HistoryPopState methods; both become empty maps
    // that cache nothing when BinderImpl.DISABLE_METHOD_CACHE is set.
    private static final Map<Class<?>, List<Method>> _historyPopStateMethodCache = BinderImpl.DISABLE_METHOD_CACHE
            ? new EmptyCacheMap<>() :
            new CacheMap<>(600, 1800000);
    // When true, renderProperties writes nothing to the client.
    private boolean _isClientWidgetOnly = false;

    /**
     * Constructor
     */
    public ClientBindComposer() {
        // Delegates with client-widget-only mode off, so properties are rendered.
        this(false);
    }

    /**
     * Constructor
     *
     * @param isClientWidgetOnly determines client widget only mode
     */
    public ClientBindComposer(boolean isClientWidgetOnly) {
        _isClientWidgetOnly = isClientWidgetOnly;
        // The composer is its own view model until initViewModel finds both @id and @init; in that
        // case renderProperties writes "{}" and doBeforeComposeChildren0 skips proxying because
        // viewModel equals this.
        viewModel = this;
    }

    /**
     * Returns the evaluator of this composer.
     *
     * @return BindEvaluatorX
     */
    public BindEvaluatorX getEvaluatorX() {
        // The resolver is fixed to the view set at the first call, so this must not run before
        // doBeforeComposeChildren assigns view, or the evaluator keeps a null view.
        if (_evalx == null) {
            _evalx = new ClientBinderResolver(view, BindEvaluatorXUtil.createEvaluator(null));
        }
        return _evalx;
    }

    /**
     * Returns the {@link ClientBinder} of this composer.
     *
     * @return Binder
     */
    public ClientBinder getBinder() {
        return _binder;
    }

    /**
     * Returns the viewModel of this composer.
     *
     * @return Object
     */
    public Object getViewModel() {
        return viewModel;
    }

    /**
     * Adds a converter with a converter name (an Id) and an instance of Converter. Note:If a converter name (an Id) is
     * already added then it will be overwritten.
     *
     * @param name      converter name (an Id)
     * @param converter an instance of Converter
     */
    public void addConverter(String name, Converter converter) {
        // Because findConverter checks this map first, a name registered here shadows a system
        // converter with the same name.
        _converters.put(name, converter);
    }

    /**
     * render composer's properties to client
     *
     * @param contentRenderer content render
     */
    public void renderProperties(ContentRenderer contentRenderer) throws IOException {
        if (_isClientWidgetOnly) {
            return;
        }

        // Emptied before the view model is serialized, so bean ids from an earlier render are no
        // longer resolvable after this call.
        idMappings.clear();
        //render view model
        Object viewModel = _binder.getViewModel();
        // When the composer itself is the view model it is not serialized; the client gets an
        // empty object instead.
        JavaScriptValue vmObject = new JavaScriptValue(
                viewModel instanceof ClientBindComposer ? "{}" : writeValueAsString(viewModel));
        // The data map is keyed by the view model name that initViewModel stored under VM_ID.
        Map vmData = Maps.of(view.getAttribute(VM_ID), vmObject);

        PageCtrl page = (PageCtrl) view.getPage();
        ClassResolver classResolver = page.getClassResolver();
        if (classResolver instanceof ImportedClassResolver) {
            List<String> importedClasses = ((ImportedClassResolver) classResolver).getImportedClasses();
            final int size = importedClasses.size();
            List<String> clsNames = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Keeps only the simple class name: "java.util.List" has its last dot at 9, so the
                // name becomes "List"; a name with no dot gives -1, which maps to 0 and keeps the
                // whole string.
                int index = importedClasses.get(i).lastIndexOf(".");
                index = (index == -1) ? 0 : index + 1;
                clsNames.add(importedClasses.get(i).substring(index));
            }
            vmData.put(IMPORTED_CLASS, new JavaScriptValue(JSONArray.toJSONString(clsNames)));
        }
        // Written before the validation messages name, which is rendered only if
        // initValidationMessages stored one under VALIDATION_MESSAGE_ID.
        contentRenderer.render(AT_VM, vmData);

        //render validation message
        String vname = (String) view.getAttribute(VALIDATION_MESSAGE_ID);
        if (vname != null) {
            contentRenderer.render(AT_VMSG, vname);
        }

    }

    /**
     * Invoke after Composer.doAfterCompose()
     *
     * @param comp the composer component
     * @throws Exception if any exception occurs
     */
    public void doAfterCompose(final T comp) throws Exception {
        // Without a page, binding and serialization cannot run yet, so the whole method reruns
        // from the afterPageAttached callback once the component is attached.
        if (comp.getPage() == null) {
            //postpone until the page is attached
            final Map<?, ?> currentArg = Executions.getCurrent().getArg();
            ((ComponentCtrl) comp).addCallback("afterPageAttached", new Callback() {
                public void call(Object data) {
                    try {
                        // The execution arg captured when the callback was registered is pushed
                        // again for the rerun and popped in finally, so the rerun evaluates
                        // against the original arguments even when it throws.
                        Executions.getCurrent().pushArg(currentArg);
                        doAfterCompose(comp);
                    } catch (Exception e) {
                        throw UiException.Aide.wrap(e);
                    } finally {
                        Executions.getCurrent().popArg();
                    }
                }
            });
            return;
        }

        // Created here and again in readObject, because the field is transient; writeValueAsString
        // fails with a null mapper if neither has run.
        objectMapper = ObjectMappers.createGetterObjectMapper(this);

        // Registers this composer as the AU service of the root component, so client requests
        // addressed to it reach service.
        comp.setAuService(this);
        //handle @AfterCompose initialization
        new AbstractAnnotatedMethodInvoker<AfterCompose>(AfterCompose.class, _afterComposeMethodCache) {
            // @AfterCompose methods run with the arguments of the viewModel @init annotation, and
            // superclass methods are searched only when the annotation's superclass flag is set;
            // this happens before the binding traversal.
            @Override
            protected boolean shouldLookupSuperclass(AfterCompose annotation) {
                return annotation.superclass();
            }
        }.invokeMethod(_binder, getViewModelInitArgs(getEvaluatorX(), comp));

        //traverse component binding annotations & render the binding on the client side
        traverseComponentBindings(comp);

        //@HistoryPopState
        AbstractAnnotatedMethodInvoker<HistoryPopState> historyPopStateInvoker = new AbstractAnnotatedMethodInvoker<HistoryPopState>(
                HistoryPopState.class, _historyPopStateMethodCache) {
            // @HistoryPopState methods are looked up on the view model class only; change
            // notification is delegated to ClientBinderImpl instead of the default binder path.
            @Override
            protected boolean shouldLookupSuperclass(HistoryPopState annotation) {
                return false;
            }

            protected void handleNotifyChange(Binder binder, BindContext ctx, Object viewModel, Method m,
                                              ParamCall parCall, Set<Property> changes) {
                ClientBinderImpl.handleNotifyChange(ctx, viewModel, m, parCall, changes);
            }

            protected void fireNotifyChanges(Binder binder, Set<Property> changes) {
                ((ClientBinderImpl) binder).fireNotifyChanges(changes);
            }
        };
        // The page listener is added only when the view model has at least one annotated method
        // and the component is on a page.
        if (historyPopStateInvoker.hasAnnotatedMethod(_binder)) {
            Page page = comp.getPage();
            if (page != null) {
                page.addEventListener("onHistoryPopState", new SerializableEventListener<HistoryPopStateEvent>() {
                    private HistoryPopStateEvent _handling = null;

                    @Override
                    public void onEvent(HistoryPopStateEvent event) throws Exception {
                        // The same event object can arrive more than once; the last handled event
                        // is kept, and an identical object is skipped, so each pop state invokes
                        // the methods once.
                        if (event != _handling) { // ignore duplicated events
                            _handling = event;
                            historyPopStateInvoker.invokeMethod(getBinder(), null, event, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * traverse & handle client bindings rendering
     *
     * @param comp the composer component
     */
    protected void traverseComponentBindings(Component comp) {
        // process current component bindings annotations
        processComponentBindings0(comp);

        // traverse shadow-elements
        for (ShadowElement shadowElement : ((ComponentCtrl) comp).getShadowRoots()) {
            // Shadow elements are traversed before the children, so their bindings are recorded
            // too; they are not filtered by BINDER_ID the way children are.
            traverseComponentBindings((Component) shadowElement);
        }

        for (Iterator<Component> it = comp.getChildren().iterator(); it.hasNext(); ) {
            Component kid = it.next();
            //we don't touch sub binder
            if (kid.hasAttribute(BINDER_ID)) {
                continue;
            }

            // process children component-bindings annotations
            traverseComponentBindings(kid);
        }

    }

    private void processComponentBindings0(Component comp) {
        // Only non-system properties are examined; system annotations are fetched separately for
        // each property below.
        List<String> props = AnnotationUtil.getNonSystemProperties(comp);

        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        // process Binding Annotations for client side
        Map<String, Object> bindings = new LinkedHashMap<>();

        // Each property lands in exactly one branch: event commands, ignored view model
        // properties, or value bindings with their converter.
        for (Iterator it = props.iterator(); it.hasNext(); ) {
            String prop = (String) it.next();
            // Event properties carry at most one @command and one @global-command; each goes under
            // its own key, mapping the event name to the annotation attributes.
            if (isEventProperty(prop)) { //event
                Collection<Annotation> annoCommands = compCtrl.getAnnotations(prop, "command");
                Collection<Annotation> annoGlobalCommands = compCtrl.getAnnotations(prop, "global-command");
                if (annoCommands.isEmpty() && annoGlobalCommands.isEmpty()) {
                    continue;
                }
                // More than one command on the same event is a syntax error reported with the
                // component location.
                if (annoCommands.size() > 1) {
                    throw new IllegalSyntaxException(
                            MiscUtil.formatLocationMessage("Allow only one command binding for event " + prop + " of " +
                                    comp, comp));
                }
                if (annoGlobalCommands.size() > 1) {
                    throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
                            "Allow only one global-command binding for event " + prop + " of " + comp, comp));
                }
                if (!annoCommands.isEmpty()) {
                    Annotation next = annoCommands.iterator().next();
                    Map<String, Object> values = (Map<String, Object>) bindings.computeIfAbsent("@command",
                            v -> new LinkedHashMap<String, Object>());
                    values.put(prop, next.getAttributes());
                }
                if (!annoGlobalCommands.isEmpty()) {
                    Annotation next = annoGlobalCommands.iterator().next();
                    Map<String, Object> values = (Map<String, Object>) bindings.computeIfAbsent("@global-command",
                            v -> new LinkedHashMap<String, Object>());
                    values.put(prop, next.getAttributes());
                }
            } else if (VIEW_MODEL_ATTR.equals(prop) || BINDER_ATTR.equals(prop) || VALIDATION_MESSAGES_ATTR.equals(
                    prop)) {  //exclude vm-related properties
                //NOP
            } else { // Bindings or others
                // parseConverter throws for more than one converter or for a blank converter
                // value, and returns null when there is none.
                Map<String, String[]> converterInfo = parseConverter(comp, prop);

                //handle system converter
                if (converterInfo == null) {
                    // Without an explicit converter, a CONVERTER value in the system annotation is
                    // used, wrapped in quotes so the expression evaluates to the name: a CONVERTER
                    // value X becomes the literal 'X'.
                    Annotation ann = AnnotationUtil.getSystemAnnotation(compCtrl, prop);
                    if (ann != null) {
                        Map<String, String[]> attrs = ann.getAttributes();
                        String converterExpr = AnnotationUtil.testString(attrs.get("CONVERTER"), ann);
                        if (!Strings.isEmpty(converterExpr)) {
                            converterInfo = new HashMap<>();
                            converterInfo.put(VALUE_ANNO_ATTR, new String[]{"'" + converterExpr + "'"});
                        }
                    }
                }
                if (converterInfo != null) {
                    processPropertyBinding(bindings, prop, "converter", converterInfo);
                }

                // "model", "children", and "items" on a ForEach count as model properties; their
                // load, bind and init values are also evaluated and hooked by handleModel.
                boolean isModel = false;
                if (MODEL_ATTR.equals(prop) || ((comp instanceof ForEach) && "items".equals(prop)) || CHILDREN_ATTR.equals(
                        prop)) {
                    isModel = true;
                }

                Collection<Annotation> annotations = compCtrl.getAnnotations(prop);
                for (Annotation annot : annotations) {
                    String name = annot.getName();

                    // @id on the form property is checked by processFormBindings to be unique and
                    // then stored unchanged.
                    if (ID_ANNO.equals(name) && FORM_ATTR.equals(prop)) { //@id for form
                        processFormBindings(comp);

                        processPropertyBinding(bindings, FORM_ATTR, ID_ANNO, annot.getAttributes());
                    } else if ("bind".equals(name)) {
                        // A @bind adds both a save and a load entry; either may be skipped when
                        // the system annotation's access does not allow that direction.
                        processPropertyBinding(bindings, prop, "save",
                                processPropertySave(comp, prop, annot), true);
                        processPropertyBinding(bindings, prop, "load",
                                processPropertyLoad(comp, prop, annot), true);

                        if (isModel) {
                            handleModel(bindings, comp, annot.getAttribute(VALUE_ANNO_ATTR), converterInfo);
                        }
                    } else if ("load".equals(name)) {
                        processPropertyBinding(bindings, prop, "load",
                                processPropertyLoad(comp, prop, annot), true);
                        if (isModel) {
                            handleModel(bindings, comp, annot.getAttribute(VALUE_ANNO_ATTR), converterInfo);
                        }
                    } else if ("save".equals(name)) {
                        processPropertyBinding(bindings, prop, "save",
                                processPropertySave(comp, prop, annot), true);
                    } else if (INIT_ANNO.equals(name)) {
                        // @init is filtered with the same access rules as a load, but stored under
                        // "@init".
                        processPropertyBinding(bindings, prop, "init",
                                processPropertyLoad(comp, prop, annot), true);
                        if (isModel) {
                            handleModel(bindings, comp, annot.getAttribute(VALUE_ANNO_ATTR), converterInfo);
                        }
                    } else if ("validator".equals(name)) { // "validator"
                        // Validator, ref and template attributes are stored as single entries, so
                        // a second annotation of the same kind on one property replaces the first.
                        processPropertyBinding(bindings, prop, "validator", annot.getAttributes());

                    } else if ("ref".equals(name)) {
                        processPropertyBinding(bindings, prop, "ref", annot.getAttributes());
                    } else if ("template".equals(name)) {
                        processPropertyBinding(bindings, prop, "template", annot.getAttributes());
                    }
                }
            }
        }


        //record this binding
        comp.setAttribute(CLIENT_BINDINGS, bindings);
    }

    // Returns true for names like "onClick" or "onX"; "on" is too short and "online" fails because
    // its third character is lower case.
    private boolean isEventProperty(String propName) {
        return propName.startsWith("on") && propName.length() >= 3 && Character.isUpperCase(propName.charAt(2));
    }

    // Called only when an @id on the form property is being processed, so the size-zero error is
    // reached only if the annotation lookup differs from getAnnotations.
    private void processFormBindings(Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        // check id annotation
        Collection<Annotation> idannos = compCtrl.getAnnotations(FORM_ATTR, ID_ANNO);
        if (idannos.size() == 0) {
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("@id is not found for a form binding of " + comp, comp));
        } else if (idannos.size() > 1) {
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("Allow only one @id for a form binding of " + comp,
                            idannos.iterator().next()));
        }
    }

    // Returns the annotation attributes plus SAVE_EVENT and SAVE_REPLACEMENT from the system
    // annotation, or an empty map, meaning no save, when ACCESS is neither "both" nor "save". A
    // null ACCESS also gives an empty map, unlike processPropertyLoad.
    private static Map<String, String[]> processPropertySave(Component comp, String prop, Annotation annot) {
        Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());

        Annotation annotation = AnnotationUtil.getSystemAnnotation((ComponentCtrl) comp, prop);
        if (annotation != null) {
            Map<String, String[]> attrs = annotation.getAttributes();
            String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
            if (!"both".equals(rw) && !"save".equals(rw)) {
                return Collections.emptyMap();
            } else {
                String evtnm = AnnotationUtil.testString(attrs.get("SAVE_EVENT"), annotation);
                if (evtnm != null) {
                    attributes.put("SAVE_EVENT", new String[]{evtnm});
                }
                String saveRep = AnnotationUtil.testString(attrs.get("SAVE_REPLACEMENT"), annotation);
                if (saveRep != null) {
                    attributes.put("SAVE_REPLACEMENT", new String[]{saveRep});
                }
            }
        } else if (!FORM_ATTR.equals(prop)) { //a form doesn't have system annotation
            // A property with no system annotation has no save unless it is the form property.
            return Collections.emptyMap();
        }
        return attributes;
    }

    // Adds LOAD_EVENT, LOAD_REPLACEMENT and LOAD_TYPE from the system annotation when ACCESS is
    // null, "both" or "load"; "save" yields an empty map. A property with no system annotation
    // keeps its plain attributes.
    private static Map<String, String[]> processPropertyLoad(Component comp, String prop, Annotation annot) {
        Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());

        Annotation annotation = AnnotationUtil.getSystemAnnotation((ComponentCtrl) comp, prop);
        if (annotation != null) {
            Map<String, String[]> attrs = annotation.getAttributes();
            String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
            if ((rw == null || "both".equals(rw) || "load".equals(rw))) {
                String evtnm = AnnotationUtil.testString(attrs.get("LOAD_EVENT"), annotation);
                if (evtnm != null) {
                    attributes.put("LOAD_EVENT", new String[]{evtnm});
                }
                String loadRep = AnnotationUtil.testString(attrs.get("LOAD_REPLACEMENT"), annotation);
                if (loadRep != null) {
                    attributes.put("LOAD_REPLACEMENT", new String[]{loadRep});
                }
                String loadType = AnnotationUtil.testString(attrs.get("LOAD_TYPE"), annotation);
                if (loadType != null) {
                    attributes.put("LOAD_TYPE", new String[]{loadType});
                }
            } else {
                return Collections.emptyMap();
            }
        }
        return attributes;
    }

    /**
     * utility method to be used to including properties during handling the client render process
     *
     * @param allBindings     all binding info
     * @param prop            property name
     * @param annot           annotation
     * @param propertyBinding property bindings for the said property
     */
    public static void processPropertyBinding(Map<String, Object> allBindings, String prop, String annot,
                                              Map<String, String[]> propertyBinding) {
        // Single-entry form: a later call for the same annotation and property replaces the
        // earlier one.
        processPropertyBinding(allBindings, prop, annot, propertyBinding, false);
    }

    /**
     * utility method to be used to including properties during handling the client render process
     *
     * @param allBindings     all binding info
     * @param prop            property name
     * @param annot           annotation
     * @param propertyBinding property bindings for the said property
     * @param multiple        allow multiple ann/attr in collection
     */
    public static void processPropertyBinding(Map<String, Object> allBindings, String prop, String annot,
                                              Map<String, String[]> propertyBinding, boolean multiple) {
        // An empty map adds nothing, so a blocked save or load does not even create the "@" +
        // annot key.
        if (!propertyBinding.isEmpty()) {
            Map<String, Object> values = (Map<String, Object>) allBindings.computeIfAbsent("@" + annot,
                    v -> new LinkedHashMap<String, Object>());
            // In multiple mode each property keeps a list, so two @bind annotations on one
            // property give a list of two maps under "@save" and "@load".
            if (multiple) {
                if (values.containsKey(prop)) {
                    List bindings = (List) values.get(prop);
                    bindings.add(propertyBinding);
                } else {
                    List<Map> bindings = new ArrayList<>();
                    bindings.add(propertyBinding);
                    values.put(prop, bindings);
                }
            } else {
                values.put(prop, propertyBinding);
            }
        }
    }

    // --model related-- //

    /**
     * Placeholder key used for a null model
     */
    private static final Object NULL = new Object();

    // Everything notifyPropertyChange needs to evaluate a model expression again and pass the same
    // bindings and converter info to handleModel.
    private static class ComponentBindInfo implements Serializable {
        final Map<String, Object> allBindings;
        final Map<String, String[]> converterInfo;
        final String expression;

        public ComponentBindInfo(Map<String, Object> allBindings, Map<String, String[]> converterInfo,
                                 String expression) {
            this.allBindings = allBindings;
            this.converterInfo = converterInfo;
            this.expression = expression;
        }
    }

    // Returns the NULL placeholder, not null, for a component bound to a null model; null means
    // the component has no model binding.
    Object getModelFromComponent(Component comp) {
        //referencing from a component's model binding 
        Pair<ComponentBindInfo, Object> componentBindInfoObjectPair = componentToModel.get(comp);
        if (componentBindInfoObjectPair != null) {
            return componentBindInfoObjectPair.getY();
        }
        return null;
    }

    // Removes comp from the model's component list; once no component remains, the model's list,
    // tree and step entries are dropped as well.
    private void unbindComponentToModel(Component comp, Object model, Map<String, Object> allBindings,
                                        Map<String, String[]> converterInfo, String expr) {
        //referencing from a component's model binding
        if (model == null) {
            model = NULL;
        }

        // computeIfAbsent creates an empty list when the model was never recorded, so the
        // emptiness check below still runs and clears the maps.
        List<Component> comps = modelToComponents.computeIfAbsent(model, k -> new ArrayList<Component>());
        comps.remove(comp);
        if (comps.isEmpty()) {
            modelToComponents.remove(model);
            modelToListModel.remove(model);
            modelToTreeModel.remove(model);
            modelToStepModel.remove(model);
        }
        componentToModel.remove(comp);
    }

    private void bindComponentToModel(Component comp, Object model, Map<String, Object> allBindings,
                                      Map<String, String[]> converterInfo, String expr) {
        //referencing from a component's model binding
        if (model == null) {
            model = NULL;
        }
        List<Component> comps = modelToComponents.computeIfAbsent(model, k -> new ArrayList<Component>());
        // A component can be bound twice in a row, so the list is checked first to avoid
        // duplicates; componentToModel is overwritten each time.
        if (!comps.contains(comp)) { // bound again, e.g. by handleModel and then by notifyPropertyChange
            comps.add(comp);
        }
        componentToModel.put(comp, new Pair<>(new ComponentBindInfo(allBindings, converterInfo, expr), model));
    }

    // Does the reverse of bindTreeModelHandler: drops the uuid link from the execution, removes
    // the model from the render-all set using the same template test, and detaches a listener
    // built from the same arguments.
    private void unbindTreeModelHandler(Map<String, Object> allBindings, Object model, TreeModel treeModel,
                                        Component comp, String expr) {
        if (model == null || treeModel == null) {
            return;
        }
        // listener is added, unlink tree model (expression)
        Execution exec = Executions.getCurrent();
        // The execution attribute keyed by the component uuid was set by bindTreeModelHandler.
        exec.removeAttribute(comp.getUuid());

        boolean renderAll = false;
        if (comp instanceof Tree) {
            Set<String> templateNames = comp.getTemplateNames();
            for (String name : templateNames) {
                Object template = comp.getTemplate(name);
                if (template instanceof TemplateCtrl) {
                    template = ((TemplateCtrl) template).getMeta();
                }
                if (template instanceof TemplateInfo) {
                    for (NodeInfo child : ((TemplateInfo) template).getChildren()) {
                        if (child instanceof ComponentInfo) {
                            AnnotationMap annotationMap = ((ComponentInfo) child).getAnnotationMap();
                            if (annotationMap != null && !annotationMap.getAnnotations("open").isEmpty()) {
                                renderAll = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (comp instanceof Cascader) {
            renderAll = true;
        }
        // Removes only this tree model; the set stays on the desktop even when it becomes empty.
        if (renderAll) {
            Desktop desktop = Executions.getCurrent().getDesktop();
            Set<TreeModel> renderAllTreeModel = (Set<TreeModel>) desktop.getAttribute(RENDER_ALL_TREE_DATA);
            if (renderAllTreeModel != null) {
                renderAllTreeModel.remove(treeModel);
            }
        }

        ClientTreeDataListener clientTreeDataListener = new ClientTreeDataListener(this, comp, expr);
        treeModel.removeTreeDataListener(clientTreeDataListener);
    }

    // Records the tree model for the model key, links the component uuid to this view and
    // expression for the current execution, sizes the load window, syncs any paginal, marks
    // render-all trees, and attaches a data listener. It does nothing when either model is null.
    private void bindTreeModelHandler(Map<String, Object> allBindings, Object model, TreeModel treeModel,
                                      Component comp, String expr) {
        if (model == null || treeModel == null) {
            return;
        }
        //handle tree model
        modelToTreeModel.put(model, treeModel);

        // register to last tree model (expression)
        Execution exec = Executions.getCurrent();
        // Keyed by the component uuid, the pair gives this composer's view and the model
        // expression to code reading the execution during this request.
        exec.setAttribute(comp.getUuid(), new Pair<>(view, expr));
        boolean renderAll = false;
        if (comp instanceof Tree) {
            // initRodSize is called by reflection on the component's class; on failure the error
            // is logged and the rod size stays unchanged for the paging step below.
            Method initRodSizeMethod = null;
            int rodSize = -1;
            Integer cachedRodSize = modelRodSizeMap.get(model);
            try {
                initRodSizeMethod = comp.getClass().getDeclaredMethod("initRodSize");
                initRodSizeMethod.setAccessible(true);
                rodSize = (Integer) initRodSizeMethod.invoke(comp);
                // A larger cached size wins: with 50 cached and 20 from initRodSize, 50 is kept
                // and stored again, so rebinding never shrinks the window.
                if (cachedRodSize != null && cachedRodSize > rodSize) {
                    rodSize = cachedRodSize;
                }
                modelRodSizeMap.put(model, rodSize);
            } catch (Exception e) {
                log.error(e.getMessage());
            } finally {
                if (initRodSizeMethod != null) {
                    initRodSizeMethod.setAccessible(false);
                }
            }

            // With a paginal, the paginal's page size replaces the rod size, whether or not the
            // model is pageable.
            Paginal paginal = ((Tree) comp).getPaginal();
            if (paginal != null) {
                if (treeModel instanceof PageableModel) {
                    PageableModel pm = (PageableModel) treeModel;
                    // A positive model page size is pushed to the paginal; otherwise the model
                    // takes the paginal's size. The active page is copied only when non-negative,
                    // and the total size always comes from the model.
                    if (pm.getPageSize() > 0) {
                        paginal.setPageSize(pm.getPageSize());
                    } else {
                        pm.setPageSize(paginal.getPageSize());
                    }
                    if (pm.getActivePage() >= 0) {
                        paginal.setActivePage(pm.getActivePage());
                    }
                    paginal.setTotalSize(pm.getTotalSize());

                    paginal.addEventListener("onPaging",
                            new TreeModelPagingListener(this, treeModel, expr, paginal));
                }
                rodSize = paginal.getPageSize();
                modelRodSizeMap.put(model, rodSize);
            }

            // The template scan stops at the first template child with an "open" annotation; a
            // Cascader is always render-all.
            Set<String> templateNames = comp.getTemplateNames();
            for (String name : templateNames) {
                Object template = comp.getTemplate(name);
                if (template instanceof TemplateCtrl) {
                    template = ((TemplateCtrl) template).getMeta();
                }
                if (template instanceof TemplateInfo) {
                    for (NodeInfo child : ((TemplateInfo) template).getChildren()) {
                        if (child instanceof ComponentInfo) {
                            AnnotationMap annotationMap = ((ComponentInfo) child).getAnnotationMap();
                            if (annotationMap != null && !annotationMap.getAnnotations("open").isEmpty()) {
                                renderAll = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (comp instanceof Cascader) {
            renderAll = true;
        }
        // The desktop set is created on first use with this model in it; later binds add to the
        // existing set.
        if (renderAll) {
            Desktop desktop = Executions.getCurrent().getDesktop();
            Set<TreeModel> renderAllTreeModel = (Set<TreeModel>) desktop.getAttribute(RENDER_ALL_TREE_DATA);
            if (renderAllTreeModel == null) {
                renderAllTreeModel = new HashSet<>(1);
                renderAllTreeModel.add(treeModel);
                desktop.setAttribute(RENDER_ALL_TREE_DATA, renderAllTreeModel);
            } else {
                renderAllTreeModel.add(treeModel);
            }
        }

        // The client is told the tree selection is multiple only when the model reports it;
        // nothing is written otherwise.
        if (treeModel instanceof TreeSelectableModel) {
            if (((TreeSelectableModel) treeModel).isMultiple()) {
                allBindings.put("multiple", true);
            }
        }
        // Removal is tried with a new listener built from the same composer, component and
        // expression before adding, so rebinding the same expression tries to drop the earlier
        // listener first.
        ClientTreeDataListener clientTreeDataListener = new ClientTreeDataListener(this, comp, expr);
        //remove if already have listener + add
        treeModel.removeTreeDataListener(clientTreeDataListener);
        treeModel.addTreeDataListener(clientTreeDataListener);
    }

    // Undoes bindListModelHandler for Grid and Listbox: evaluates evalRod again, drops the
    // execution uuid link, works out the rod size, and detaches a listener built from the same
    // expression and size. On a reflection failure it returns before detaching.
    private void unbindListModelHandler(Map<String, Object> allBindings, Object model, ListModel listModel,
                                        Component comp, String expr) {
        if (model == null || listModel == null) {
            return;
        }
        int rodSize = -1;
        boolean isGrid = comp instanceof Grid;
        boolean isListbox = comp instanceof Listbox;
        // Only Grid and Listbox have the rod and paging handling; for other components rodSize
        // stays -1.
        if (isGrid || isListbox) {
            Method evalRodMethod = null;
            boolean isRodOrPaging = false;
            try {
                // access the protected method evalRod
                evalRodMethod = comp.getClass().getDeclaredMethod("evalRod");
                evalRodMethod.setAccessible(true);
                isRodOrPaging = (boolean) evalRodMethod.invoke(comp);
            } catch (Exception e) {
                log.error(e.getMessage());
                return;
            } finally {
                if (evalRodMethod != null) {
                    evalRodMethod.setAccessible(false);
                }
            }

            // listener is added, unlink list model (expression)
            Execution exec = Executions.getCurrent();
            exec.removeAttribute(comp.getUuid());

            if (isRodOrPaging) {
                Method initRodSizeMethod = null;
                try {
                    // access the protected method initRodSize
                    initRodSizeMethod = comp.getClass().getDeclaredMethod("initRodSize");
                    initRodSizeMethod.setAccessible(true);
                    rodSize = (int) initRodSizeMethod.invoke(comp);
                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    if (initRodSizeMethod != null) {
                        initRodSizeMethod.setAccessible(false);
                    }
                }
            }
        }
        // The rod size is passed to the listener constructor, so the value computed here must
        // match the one used when binding.
        ClientListDataListener clientListDataListener = new ClientListDataListener(this, expr, rodSize);
        listModel.removeListDataListener(clientListDataListener);
    }

    // Records the list model for the model key, sets up rod and paging for Grid and Listbox, marks
    // a ListSubModel Chosenbox, and attaches a data listener. It does nothing when either model is
    // null.
    private void bindListModelHandler(Map<String, Object> allBindings, Object model, ListModel listModel,
                                      Component comp, String expr) {
        if (model == null || listModel == null) {
            return;
        }
        modelToListModel.put(model, listModel);
        int rodSize = -1;
        boolean isGrid = comp instanceof Grid;
        boolean isListbox = comp instanceof Listbox;
        if (isGrid || isListbox) {
            Method evalRodMethod = null;
            boolean isRodOrPaging = false;
            try {
                // access the protected method evalRod
                evalRodMethod = comp.getClass().getDeclaredMethod("evalRod");
                evalRodMethod.setAccessible(true);
                // evalRod says whether the component loads on demand or pages; if it cannot be
                // called, the error is logged and the method returns before any listener or
                // execution link is set.
                isRodOrPaging = (boolean) evalRodMethod.invoke(comp);
            } catch (Exception e) {
                log.error(e.getMessage());
                return;
            } finally {
                if (evalRodMethod != null) {
                    evalRodMethod.setAccessible(false);
                }
            }

            // link list model (expression)
            Execution exec = Executions.getCurrent();
            // Links the component uuid to this view and expression for the current execution, as
            // bindTreeModelHandler does.
            exec.setAttribute(comp.getUuid(), new Pair<>(view, expr));
            if (isRodOrPaging) {
                Method initRodSizeMethod = null;
                Integer cachedRodSize = modelRodSizeMap.get(model);
                try {
                    // access the protected method initRodSize
                    initRodSizeMethod = comp.getClass().getDeclaredMethod("initRodSize");
                    initRodSizeMethod.setAccessible(true);
                    rodSize = (int) initRodSizeMethod.invoke(comp);
                    // As for trees, a larger cached size wins: cached 40 with a computed 20 keeps
                    // 40 and stores it again.
                    if (cachedRodSize != null && cachedRodSize > rodSize) {
                        rodSize = cachedRodSize;
                    }
                    modelRodSizeMap.put(model, rodSize);
                } catch (Exception e) {
                    log.error(e.getMessage());
                } finally {
                    if (initRodSizeMethod != null) {
                        initRodSizeMethod.setAccessible(false);
                    }
                }
            }

            // A listbox in "select" mold skips paging, selection-mode and rod setup.
            if (isListbox && !"select".equals(comp.getMold())) {
                Paginal paginal = ((Listbox) comp).getPaginal();
                // The listbox's paginal is cleared and driven from here: its page size becomes the
                // rod size, its total size comes from the model, and paging events go to a
                // ListModelPagingListener.
                if (paginal != null) { //handle paging
                    isRodOrPaging = true;
                    ((Listbox) comp).setPaginal(null);
                    rodSize = paginal.getPageSize();
                    modelRodSizeMap.put(model, rodSize);
                    paginal.setTotalSize(listModel.getSize());

                    paginal.addEventListener("onPaging",
                            new ListModelPagingListener(this, comp, expr, paginal));
                    // Turns a client page crossing into a selection. The index is page × pageSize
                    // + offset, and shift extends the range: page 2, size 10, offset 3, shift -2
                    // gives index 23, from 21, to 23. The active page becomes 23 / 10 = 2, and an
                    // onPaging event is posted.
                    comp.addEventListener("onAcrossPage", (event) -> {
                        // The live model is looked up again at event time, so a model replaced
                        // through notifyPropertyChange is used rather than the one seen at bind
                        // time.
                        ListModel<?> listModelLive = modelToListModel.get(getModelFromComponent(comp));
                        Map<String, Object> data = (Map<String, Object>) event.getData();
                        int page = AuRequests.getInt(data, "page", 0);
                        int offset = AuRequests.getInt(data, "offset", 0);
                        int shift = AuRequests.getInt(data, "shift", 0);
                        int pageSize = paginal.getPageSize();
                        int index = page * pageSize + offset;

                        int from = Math.max(shift < 0 ? index + shift : index, 0);
                        int to = shift > 0 ? index + shift : index;
                        paginal.setActivePage(index / pageSize);
                        Events.postEvent(new PagingEvent("onPaging", (Component) paginal, paginal.getActivePage()));

                        // to is clamped to the last index, and from to 0, so a shift past either
                        // end of the model selects only existing elements.
                        to = Math.min(to, listModelLive.getSize() - 1);
                        Selectable<Object> smodel = (Selectable<Object>) listModelLive;
                        // Single selection collapses the range to its end; in multiple mode a zero
                        // shift replaces the selection, while a non-zero shift adds the range to
                        // it.
                        if (!smodel.isMultiple() || shift == 0) {
                            if (!smodel.isMultiple()) {
                                from = to;
                            }
                            smodel.clearSelection();
                        }
                        while (from <= to) {
                            smodel.addToSelection(listModelLive.getElementAt(from++));
                        }
                    });
                }

                // The client is told the selection is multiple only when a Selectable model
                // reports it.
                if (listModel instanceof Selectable) {
                    if (((Selectable) listModel).isMultiple()) {
                        allBindings.put("multiple", true);
                    }
                }

                // Paging or rod mode writes the client rod properties with a zero top pad and the
                // computed rod size.
                if (isRodOrPaging) {
                    initListboxRODProperties(allBindings, 0, rodSize);
                }
            } else if (isGrid) {
                // A grid gets the same paginal handover as a listbox, without the onAcrossPage
                // listener or the multiple flag.
                Paginal paginal = ((Grid) comp).getPaginal();
                if (paginal != null) { //handle paging
                    isRodOrPaging = true;
                    ((Grid) comp).setPaginal(null);
                    rodSize = paginal.getPageSize();
                    modelRodSizeMap.put(model, rodSize);
                    paginal.setTotalSize(listModel.getSize());

                    paginal.addEventListener("onPaging",
                            new ListModelPagingListener(this, comp, expr, paginal));
                }
                if (isRodOrPaging) {
                    initGridRODProperties(allBindings, 0, rodSize);
                }
            }
            // remove all onInitModel listeners of the component
            String onInitModel = "onInitModel";
            // Every onInitModel listener on the component is removed, so those listeners do not
            // run after the model is bound here.
            if (comp.isListenerAvailable(onInitModel, false)) {
                java.util.Iterator<EventListener<? extends Event>> iterator = comp.getEventListeners(onInitModel)
                        .iterator();
                while (iterator.hasNext()) {
                    comp.removeEventListener(onInitModel, iterator.next());
                }
            }
        } else if (comp instanceof Chosenbox && model instanceof ListSubModel) {
            // A Chosenbox bound to a ListSubModel gets a rod size of 0, so getPartialFromModel for
            // that model takes nothing from a Collection.
            modelRodSizeMap.put(model, 0);
        }
        // Removing with an equal-argument listener before adding tries to avoid stacking listeners
        // on a model that is rebound.
        ClientListDataListener clientListDataListener = new ClientListDataListener(this, expr, rodSize);
        //remove if already have listener
        listModel.removeListDataListener(clientListDataListener);
        listModel.addListDataListener(clientListDataListener);
    }

    // Detaches a listener built from the same expression from the step list; a null step model is
    // ignored.
    private void unbindStepModelHandler(StepModel stepModel, String expr) {
        if (stepModel == null) {
            return;
        }
        ListModel steps = stepModel.getSteps();
        ClientStepModelDataListener clientListDataListener = new ClientStepModelDataListener(this, expr);
        steps.removeListDataListener(clientListDataListener);
    }

    // Listens on the step model's step list, not the StepModel itself, removing an equal-argument
    // listener first.
    private void bindStepModelHandler(StepModel stepModel, String expr) {
        if (stepModel == null) {
            return;
        }
        ListModel steps = stepModel.getSteps();
        ClientStepModelDataListener clientListDataListener = new ClientStepModelDataListener(this, expr);
        //remove if already have listener
        steps.removeListDataListener(clientListDataListener);
        steps.addListDataListener(clientListDataListener);
    }

    // Entry point for model properties: Tree, Organigram and Cascader use the tree path, Stepbar
    // the step path, and any other component the list path.
    public void handleModel(Map<String, Object> allBindings, Component comp, String expr,
                            Map<String, String[]> converterInfo) {
        String modelName = BindELContext.getModelName(comp);
        // A component that already holds an attribute under its model name is skipped entirely, so
        // this method adds no listener or map entry for it.
        if (comp.hasAttribute(modelName)) {
            return; //model already assigned, don't process further
        }
        if ((comp instanceof Tree) || (comp instanceof Organigram) || (comp instanceof Cascader)) {
            handleTreeModel(allBindings, comp, expr, converterInfo);
        } else if (comp instanceof Stepbar) {
            handleStepModel(allBindings, (Stepbar) comp, expr, converterInfo);
        } else {
            handleListModel(allBindings, comp, expr, converterInfo);
        }
    }

    private void handleTreeModel(Map<String, Object> allBindings, Component comp, String expr,
                                 Map<String, String[]> converterInfo) {
        // Each model handler evaluates the expression against the view in a fresh bind context
        // and, when a converter is present, converts the value with coerceToUi before checking its
        // type.
        BindContext bindContext = BindContextUtil.newBindContext(_binder, null, false, null, view, null);
        ExpressionX expressionX = getEvaluatorX().parseExpressionX(null, expr, Object.class);
        Object model = getEvaluatorX().getValue(bindContext, view, expressionX);

        // convert the model of the component
        TreeModel treeModel = null;
        // Only the first "value" of the converter info is used; a converted value that is not a
        // TreeModel leaves treeModel null, and the tree handler then does nothing.
        if (converterInfo != null) {
            Converter converter = findConverter(comp, converterInfo.get(VALUE_ANNO_ATTR)[0]);
            Object convertedModel = converter.coerceToUi(model, comp, bindContext);
            if (convertedModel instanceof TreeModel) {
                treeModel = (TreeModel) convertedModel;
            }
        } else {
            if (model instanceof TreeModel) {
                treeModel = (TreeModel) model;
            }
        }
        // The component is bound to the raw evaluated value, not the converted tree model, so
        // later lookups by model go through modelToTreeModel.
        bindComponentToModel(comp, model, allBindings, converterInfo, expr);
        bindTreeModelHandler(allBindings, model, treeModel, comp, expr);
    }

    private void handleStepModel(Map<String, Object> allBindings, Stepbar comp, String expr,
                                 Map<String, String[]> converterInfo) {
        // process Step Model info for the Client side
        BindContext bindContext = BindContextUtil.newBindContext(_binder, null, false, null, view, null);
        ExpressionX expressionX = getEvaluatorX().parseExpressionX(null, expr, Object.class);
        Object model = getEvaluatorX().getValue(bindContext, view, expressionX);

        StepModel stepModel = null;
        // convert the model of the component
        if (converterInfo != null) {
            Converter converter = findConverter(comp, converterInfo.get(VALUE_ANNO_ATTR)[0]);
            Object convertedModel = converter.coerceToUi(model, comp, bindContext);
            if (convertedModel instanceof StepModel) {
                stepModel = (StepModel) convertedModel;
            }
        } else {
            // Without a converter the value is cast straight to StepModel, so a non-StepModel
            // value throws ClassCastException here.
            stepModel = (StepModel) model;
        }
        // Stored even when stepModel is null; bindStepModelHandler then returns without adding a
        // listener.
        modelToStepModel.put(model, stepModel);
        bindComponentToModel(comp, model, allBindings, converterInfo, expr);
        bindStepModelHandler(stepModel, expr);
    }

    private void handleListModel(Map<String, Object> allBindings, Component comp, String expr,
                                 Map<String, String[]> converterInfo) {
        // process List Model info for the Client side
        BindContext bindContext = BindContextUtil.newBindContext(_binder, null, false, null, view, null);
        ExpressionX expressionX = getEvaluatorX().parseExpressionX(null, expr, Object.class);
        // A PropertyNotFoundException anywhere in this block ends the method silently, so a
        // missing property leaves the component without a model binding.
        try {
            //check the property exists before evaluating the model
            expressionX.getValueReference(new SimpleBindXelContext(comp, _binder, null, null));

            Object model = getEvaluatorX().getValue(bindContext, view, expressionX);
            // convert the model of the component
            ListModel listModel = null;
            if (converterInfo != null) {
                Converter converter = findConverter(comp, converterInfo.get(VALUE_ANNO_ATTR)[0]);
                Object convertedModel = converter.coerceToUi(model, comp, bindContext);
                if (convertedModel instanceof ListModel) {
                    listModel = (ListModel) convertedModel;
                }
            } else {
                if (model instanceof ListModel) {
                    listModel = (ListModel) model;
                }
            }
            // A Chosenbox requires a Selectable model, which is switched to multiple selection
            // while DISABLE_CLIENT_UPDATE is set on the view.
            if (comp instanceof Chosenbox) { //force to multiple selection.
                if (!(listModel instanceof Selectable)) {
                    throw new UiException(model.getClass() + " must implement " + Selectable.class);
                }
                try {
                    view.setAttribute(DISABLE_CLIENT_UPDATE, Boolean.TRUE);
                    ((Selectable) listModel).setMultiple(true);
                } finally {
                    view.removeAttribute(DISABLE_CLIENT_UPDATE);
                }
            } else if (comp instanceof Combobox && listModel instanceof ListSubModel) {
                // A Combobox with a ListSubModel binds to the sub model for its current raw value,
                // passing -1 as the row count.
                listModel = ((ListSubModel<?>) listModel).getSubModel((((Combobox) comp).getRawValue()), -1);
            }

            // The raw value is bound before the listener, so modelToComponents holds the component
            // even if the listener step returns early.
            bindComponentToModel(comp, model, allBindings, converterInfo, expr);
            bindListModelHandler(allBindings, model, listModel, comp, expr); // re-bind listener
        } catch (PropertyNotFoundException ignored) {
        }
    }

    // Runs on binder property changes and rebinds each component whose model expression's base
    // object is the event's base and whose evaluated model changed.
    public void notifyPropertyChange(PropertyChangeEvent evt) {
        if (!componentToModel.isEmpty()) {
            // A copy is iterated because the handlers below remove and add entries in
            // componentToModel.
            new HashMap<>(componentToModel).forEach((comp, pair) -> {

                ComponentBindInfo bindInfo = pair.getX();
                Object model = pair.getY();
                ExpressionX expressionX = getEvaluatorX().parseExpressionX(null, bindInfo.expression,
                        Object.class);
                // The expression is parsed as an EL node, and its first child is evaluated in the
                // component's context to get the base; a node with no children gives a null base.
                Node node = ExpressionBuilder.createNode("${" + bindInfo.expression + "}");
                Object base = node.jjtGetNumChildren() > 0 ? node.jjtGetChild(0).getValue(
                        new EvaluationContext(new BindELContext(new SimpleBindXelContext(comp,
                                _binder, null, null)), null, null)) : null;
                // A binding whose base differs from the event's base is skipped, so the model is
                // evaluated again only when the change can affect it.
                if (!Objects.equals(evt.getBase(), base)) {
                    return;
                }
                BindContext bindContext = BindContextUtil.newBindContext(_binder, null, false, null, view, null);
                Object newModel = getEvaluatorX().getValue(bindContext, view, expressionX);

                // An equal model needs no rebinding.
                if (Objects.equals(newModel, model)) {
                    return;
                } else {
                    // Listeners are detached from the previous model first; a NULL placeholder
                    // never had them.
                    if (model != NULL) {
                        //first unlink previous expression model (if any)
                        ListModel listModel = modelToListModel.get(model);
                        if (listModel != null) {
                            unbindListModelHandler(bindInfo.allBindings, model, listModel, comp, bindInfo.expression);
                        }
                        TreeModel treeModel = modelToTreeModel.get(model);
                        if (treeModel != null) {
                            unbindTreeModelHandler(bindInfo.allBindings, model, treeModel, comp, bindInfo.expression);
                        }
                        StepModel stepModel = modelToStepModel.get(model);
                        if (stepModel != null) {
                            unbindStepModelHandler(stepModel, bindInfo.expression);
                        }
                    }
                    //last remove
                    BindELContext.removeModel(comp);
                    // The old model is removed from BindELContext and from the maps before any new
                    // binding is made.
                    unbindComponentToModel(comp, model, bindInfo.allBindings, bindInfo.converterInfo, bindInfo.expression);
                    //new model, bind to current 
                    if (newModel != null) {
                        // handleModel runs only for a non-null model; a null model is still
                        // recorded below as the NULL placeholder.
                        handleModel(bindInfo.allBindings, comp, bindInfo.expression, bindInfo.converterInfo);
                    }
                    // bindComponentToModel runs again after handleModel, which can bind the same
                    // component first; the duplicate check in it keeps the list free of repeats.
                    bindComponentToModel(comp, newModel, bindInfo.allBindings, bindInfo.converterInfo, bindInfo.expression);
                    BindELContext.addModel(comp, newModel);
                }
            });
        }
    }

    // Returns the component info unchanged.
    public ComponentInfo doBeforeCompose(Page page, Component component, ComponentInfo componentInfo)
            throws Exception {
        return componentInfo;
    }

    public void doBeforeComposeChildren(final T comp) throws Exception {

        // view is set before anything else because getEvaluatorX and the binder setup rely on it.
        this.view = comp;

        // Wires the controller's fields and event handlers to the component before the view model
        // is resolved.
        ConventionWires.wireController(comp, this);

        // As in doAfterCompose, the method reruns from afterPageAttached with the original
        // execution arg when the page is not yet attached.
        if (comp.getPage() == null) {
            //postpone until the page is attached
            final Map<?, ?> currentArg = Executions.getCurrent().getArg();
            final ComponentCtrl compCtrl = (ComponentCtrl) comp;
            compCtrl.addCallback("afterPageAttached", new Callback() {
                public void call(Object data) {
                    try {
                        Executions.getCurrent().pushArg(currentArg);
                        doBeforeComposeChildren(comp);
                    } catch (Exception e) {
                        throw UiException.Aide.wrap(e);
                    } finally {
                        Executions.getCurrent().popArg();
                    }
                }
            });
            return;
        }

        // initialize view model
        doBeforeComposeChildren0(comp, initViewModel(getEvaluatorX(), comp));
    }

    // Order matters: the view model, then the binder, the optional proxy, validation messages,
    // variable wiring and finally binder.init, which needs the init arguments parsed with the
    // binder's evaluator.
    protected void doBeforeComposeChildren0(T comp, Object vmObject) throws Exception {

        // init view model
        this.viewModel = vmObject;
        // init binder
        this._binder = initBinder(getEvaluatorX(), comp);
        // Proxying applies only to a separate view model, never to the composer itself.
        if (!this.equals(this.viewModel)) {
            Object vmProxy = null;
            String enabled = Library.getProperty(
                    "org.zkoss.bind.viewModel.autoNotifyChange.enabled", "false");
            // Auto notify change is on when the library property
            // "org.zkoss.bind.viewModel.autoNotifyChange.enabled" is "true" or the view model
            // class has @AutoNotifyChange; the proxy then replaces the stored attribute.
            if (Boolean.valueOf(enabled) || viewModel.getClass().getAnnotation(AutoNotifyChange.class) != null) {
                vmProxy = ProxyHelperEx.createViewModelProxy(viewModel);
            }
            if (vmProxy != null) {
                this.viewModel = vmProxy;
                comp.setAttribute((String) comp.getAttribute(VM_ID), vmProxy);
            }
        }
        // init validation message
        ValidationMessages vmsgs = initValidationMessages(getEvaluatorX(), comp, _binder);

        // wire view model to the component
        Selectors.wireVariables(comp, viewModel,
                Selectors.newVariableResolvers(BindUtils.getViewModelClass(viewModel), null));

        // Validation messages are handed to the binder only when an @id named them; otherwise the
        // binder gets none here.
        if (vmsgs != null) {
            _binder.setValidationMessages(vmsgs);
        }
        // initialize the binder
        _binder.init(comp, viewModel, getViewModelInitArgs(getEvaluatorX(), comp));

    }

    // Reads the first @init on the viewModel property and turns every attribute except "value"
    // into a parsed argument; no @init, or only "value", gives null.
    private Map<String, Object> getViewModelInitArgs(BindEvaluatorX evalx, Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        Collection<Annotation> anncol = compCtrl.getAnnotations(VIEW_MODEL_ATTR, INIT_ANNO);
        if (anncol.size() == 0) {
            return null;
        }
        Annotation ann = anncol.iterator().next();

        Map<String, String[]> attrs = ann.getAttributes();
        Map<String, String[]> args = null;
        for (Iterator<Map.Entry<String, String[]>> it = attrs.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, String[]> entry = it.next();
            final String tag = entry.getKey();
            final String[] tagExpr = entry.getValue();

            if (VALUE_ANNO_ATTR.equals(tag)) {
                continue;
            }
            if (args == null) {
                args = new HashMap<>();
            }
            args.put(tag, tagExpr);
        }
        // Uses the binder's evaluator, so _binder must already be set when this is called.
        return args == null ? null : BindEvaluatorXUtil.parseArgs(_binder.getEvaluatorX(), args);
    }

    // Returns null when the validationMessages property has no @id; otherwise builds the messages
    // and stores them under the evaluated name and under VALIDATION_MESSAGE_ID.
    private ValidationMessages initValidationMessages(BindEvaluatorX evalx, Component comp, Binder binder) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        Annotation idanno = compCtrl.getAnnotation(VALIDATION_MESSAGES_ATTR, ID_ANNO);
        Annotation initanno = compCtrl.getAnnotation(VALIDATION_MESSAGES_ATTR, INIT_ANNO);

        Object vmessages = null;
        String vname = null;
        BindingAnnotationInfoChecker checker = getBindingAnnotationInfoChecker();
        if (checker != null) {
            checker.checkValidationMessages(comp);
        }
        // An @id evaluating to an empty name is rejected before any @init is looked at.
        if (idanno != null) {
            vname = (String) BindEvaluatorXUtil.eval(evalx, comp,
                    AnnotationUtil.testString(idanno.getAttributeValues(VALUE_ANNO_ATTR), idanno), String.class);
            if (Strings.isEmpty(vname)) {
                throw new UiException(MiscUtil.formatLocationMessage("name of ValidationMessages is empty", idanno));
            }
            if (initanno != null) {
                vmessages = BindEvaluatorXUtil.eval(evalx, comp,
                        AnnotationUtil.testString(initanno.getAttributeValues(VALUE_ANNO_ATTR), initanno), Object.class);
                try {
                    // @init may give a class name, a Class or an instance: a name is resolved
                    // through the page, a class is built with its no-argument constructor, and the
                    // result must be a ValidationMessages.
                    if (vmessages instanceof String) {
                        vmessages = comp.getPage().resolveClass((String) vmessages);
                    }
                    if (vmessages instanceof Class) {
                        vmessages = ((Class) vmessages).getDeclaredConstructor().newInstance();
                    }
                } catch (Exception e) {
                    throw UiException.Aide.wrap(e, MiscUtil.formatLocationMessage(e.getMessage(), initanno));
                }
                if (!(vmessages instanceof ValidationMessages)) {
                    throw new UiException(MiscUtil
                            .formatLocationMessage("evaluated validationMessages is not a ValidationMessages is "
                                    + vmessages, initanno));
                }
            } else {
                // Without @init, a ValidationMessagesImpl is used.
                vmessages = new ValidationMessagesImpl();
            }

            // The stored and returned object is always the ValidationMessagesMonitor wrapper, not
            // the raw messages.
            vmessages = new ValidationMessagesMonitor(this, (ValidationMessages) vmessages);
            comp.setAttribute(vname, vmessages);
            comp.setAttribute(VALIDATION_MESSAGE_ID, vname);
        }
        return (ValidationMessages) vmessages;
    }

    // The checker is optional; a missing debugger factory means no annotation checks.
    private BindingAnnotationInfoChecker getBindingAnnotationInfoChecker() {
        DebuggerFactory factory = DebuggerFactory.getInstance();
        return factory == null ? null : factory.getAnnotationInfoChecker();
    }

    // Requires both @id and @init on the viewModel property, or neither; with neither, the current
    // view model, the composer itself at first, is kept.
    private Object initViewModel(BindEvaluatorX evalx, Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        Annotation idanno = compCtrl.getAnnotation(VIEW_MODEL_ATTR, ID_ANNO);
        Annotation initanno = compCtrl.getAnnotation(VIEW_MODEL_ATTR, INIT_ANNO);
        String vmname = null;
        Object vm = null;
        BindingAnnotationInfoChecker checker = getBindingAnnotationInfoChecker();
        if (checker != null) {
            checker.checkViewModel(comp);
        }
        // Having only one of the two annotations is a syntax error that names which one is
        // missing.
        if (idanno == null && initanno == null) { //don't initialize a view model
            return viewModel;
        } else if (idanno == null) {
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("you have to use @id to assign the name of view model", comp));
        } else if (initanno == null) {
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("you have to use @init to assign the view model", comp));
        }

        vmname = (String) BindEvaluatorXUtil.eval(evalx, comp,
                AnnotationUtil.testString(idanno.getAttributeValues(VALUE_ANNO_ATTR), idanno), String.class);
        vm = BindEvaluatorXUtil.eval(evalx, comp,
                AnnotationUtil.testString(initanno.getAttributeValues(VALUE_ANNO_ATTR), initanno), Object.class);


        if (Strings.isEmpty(vmname)) {
            throw new UiException(MiscUtil.formatLocationMessage("name of view model is empty", idanno));
        }
        try {
            // A string result is a class name, resolved through the page; a Class is instantiated
            // with its no-argument constructor, and any failure is merged with the @init location.
            if (vm instanceof String) {
                Page page = comp.getPage();
                if (page == null) {
                    throw new UiException(MiscUtil
                            .formatLocationMessage("can't find Page to resolve a view model class :'" + vm + "'",
                                    initanno));
                } else {
                    vm = comp.getPage().resolveClass((String) vm);
                }
            }
            if (vm instanceof Class) {
                vm = ((Class) vm).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw MiscUtil.mergeExceptionInfo(e, initanno);
        }
        // A null view model is rejected here, before it is stored.
        checkViewModelObject(vm, vmname, initanno);

        // The instance is stored under its name, and the name under VM_ID, which renderProperties
        // reads.
        comp.setAttribute(vmname, vm);
        comp.setAttribute(VM_ID, vmname);

        return vm;
    }

    // Same resolution as initViewModel, but with the name and value passed in directly, and errors
    // wrapped without an annotation location.
    protected Object initInnerViewModel(BindEvaluatorX evalx, Component comp, String vmname, Object vm) {
        try {
            if (vm instanceof String) {
                Page page = comp.getPage();
                if (page == null) {
                    throw new UiException("can't find Page to resolve a view model class :'" + vm + "'");
                } else {
                    vm = comp.getPage().resolveClass((String) vm);
                }
            }
            if (vm instanceof Class) {
                vm = ((Class) vm).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }
        checkViewModelObject(vm, vmname, null);
        comp.setAttribute(vmname, vm);
        comp.setAttribute(VM_ID, vmname);
        return vm;
    }

    // Throws UiException for a null view model, adding the @init location to the message when an
    // annotation is given.
    private void checkViewModelObject(Object vm, String vmname, Annotation initanno) {
        if (vm == null) {
            String vmNullExceptionMsg = "view model of '" + vmname + "' is " + "null";
            if (initanno != null) {
                vmNullExceptionMsg = MiscUtil.formatLocationMessage(vmNullExceptionMsg, initanno);
            }
            throw new UiException(vmNullExceptionMsg);
        }
        if (vm.getClass().isPrimitive()) {
            String vmPrimitiveExceptionMsg = "view model '" + vmname + "' is a primitive type, is " + vm;
            if (initanno != null) {
                vmPrimitiveExceptionMsg = MiscUtil.formatLocationMessage(vmPrimitiveExceptionMsg, initanno);
            }
            throw new UiException(vmPrimitiveExceptionMsg);
        }
    }

    // Resolves the binder: the name comes from @id or defaults to "binder"; @init may give a
    // binder expression plus queue name and scope expressions. The result is stored under the name
    // and the name under BINDER_ID.
    private ClientBinder initBinder(BindEvaluatorX evalx, Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        Annotation idanno = compCtrl.getAnnotation(BINDER_ATTR, ID_ANNO);
        Annotation initanno = compCtrl.getAnnotation(BINDER_ATTR, INIT_ANNO);

        Object binder = null;
        String bname = null;

        BindingAnnotationInfoChecker checker = getBindingAnnotationInfoChecker();
        if (checker != null) {
            checker.checkBinder(comp);
        }
        if (idanno != null) {
            bname = (String) BindEvaluatorXUtil.eval(evalx, comp,
                    AnnotationUtil.testString(idanno.getAttributeValues(VALUE_ANNO_ATTR), idanno), String.class);
            if (Strings.isEmpty(bname)) {
                throw new UiException(MiscUtil.formatLocationMessage("name of binder is empty", idanno));
            }
        } else {
            bname = BINDER_ATTR; //default
        }

        if (initanno != null) {
            // The raw @init value string is kept so that a missing value can fall back to
            // newClientBinder.
            binder = AnnotationUtil.testString(initanno.getAttributeValues(VALUE_ANNO_ATTR), initanno);

            // Queue name and scope are optional expressions; when present, each must evaluate to a
            // non-blank string, and the message quotes the original expression.
            String name = AnnotationUtil.testString(initanno.getAttributeValues(QUEUE_NAME_ANNO_ATTR), initanno);
            String scope = AnnotationUtil.testString(initanno.getAttributeValues(QUEUE_SCOPE_ANNO_ATTR), initanno);
            if (name != null) { //have expression
                final String expr = name;
                name = (String) BindEvaluatorXUtil.eval(evalx, comp, name, String.class);
                if (Strings.isBlank(name)) {
                    throw new UiException(
                            MiscUtil.formatLocationMessage("evaluated queue name is empty, expression is " + expr,
                                    initanno));
                }
            }
            if (scope != null) { //have expression
                final String expr = scope;
                scope = (String) BindEvaluatorXUtil.eval(evalx, comp, scope, String.class);
                if (Strings.isBlank(scope)) {
                    throw new UiException(
                            MiscUtil.formatLocationMessage("evaluated queue scope is empty, expression is " + expr,
                                    initanno));
                }
            }

            // The evaluated binder may be a class name, a Class built with its (String name,
            // String scope) constructor, or an instance; anything not a ClientBinder is rejected.
            if (binder != null) { //specify
                //evaluate the binder expression
                binder = BindEvaluatorXUtil.eval(evalx, comp, (String) binder, Object.class);

                try {
                    if (binder instanceof String) {
                        binder = comp.getPage().resolveClass((String) binder);
                    }
                    if (binder instanceof Class) {
                        binder = ((Class) binder).getDeclaredConstructor(String.class, String.class)
                                .newInstance(name, scope);
                    }
                } catch (Exception e) {
                    throw UiException.Aide.wrap(e, e.getMessage());
                }

                if (!(binder instanceof ClientBinder)) {
                    throw new UiException(MiscUtil.formatLocationMessage(
                            "evaluated binder is not a client binder is " + binder, initanno));
                }
            } else { //default
                binder = newClientBinder(name, scope);
            }
        } else { //not specify @init, default binder
            binder = newClientBinder(null, null);
        }

        // Other code finds the binder through this attribute pair, and traverseComponentBindings
        // skips any child carrying BINDER_ID.
        comp.setAttribute(bname, binder);
        comp.setAttribute(BINDER_ID, bname);

        return (ClientBinder) binder;
    }


    // The library property "org.zkoss.clientbind.bind.ClientBinder.class" can name a ClientBinder
    // class with a (String, String) constructor; without it, a ClientBinderImpl is created.
    private ClientBinder newClientBinder(String name, String scope) {
        String clznm = Library.getProperty("org.zkoss.clientbind.bind.ClientBinder.class");
        if (clznm != null) {
            try {
                return (ClientBinder) Classes.newInstanceByThread(clznm, new Class[]{String.class, String.class},
                        new String[]{name, scope});
            } catch (Exception e) {
                throw UiException.Aide.wrap(e, "Can't initialize binder");
            }
        }
        return new ClientBinderImpl(name, scope);
    }


    // Returns false, so exceptions raised during composition are not handled here.
    public boolean doCatch(Throwable throwable) throws Exception {
        return false;
    }

    public void doFinally() throws Exception {
    }

    /**
     * Returns the index of the group that contains the given item index
     */
    private static int getGroupIndex(List<int[]> groupInfo, int index) {
        // Finds the group for an item index in a list of int arrays, where g[0] is a start and
        // g[0]+g[1] an end bound. For groups {0,3,-1} and {3,4,6}, index 3 matches the second
        // start and gives 1; index 4 runs past both and, being below 7, gives 1; index 2 breaks at
        // the second group and gives 0.
        int j = 0;
        int gindex = -1;
        int[] g = null;
        for (Iterator<int[]> it = groupInfo.iterator(); it.hasNext(); ) {
            g = it.next();
            if (index == g[0]) {  // group index is a start index of the group
                gindex = j;
            } else if (index < g[0]) { //already a next group
                break;
            }
            j++;
        }
        // An index equal to the last group's end bound counts as in that group only when its g[2]
        // is -1; otherwise, and for an empty list, -1 is returned.
        return (gindex != -1) ? gindex :
                (g != null && index < g[0] + g[1]) ? j - 1 :
                        (g != null && index == g[0] + g[1] && g[2] == -1) ? j - 1 :
                                gindex;
    }

    // Handles AU requests for the root component. Binding commands are dispatched on the token
    // before "$__$", unmatched tokens are run as view model commands, and "$rms$" detaches stale
    // components. Returns true when the request was handled.
    @Override
    public boolean service(AuRequest request, boolean everError) {
        String cmd = request.getCommand();
        final Map<String, Object> data = request.getData();
        // Only the three command prefixes go through the dispatch; the full "cmd" value is kept in
        // command so replies reuse it.
        if (cmd.startsWith("onBindCommand$") || cmd.startsWith("onBindGlobalCommand$") || cmd.startsWith(
                "onBindCommandUpload$")) {
            String command = data.get("cmd").toString();
            //handle command inner group
            String[] vcmds = command.split("\\$__\\$");
            // The part before the first "$__$" selects the handler; a value with no separator is
            // its own token.
            String vcmd = vcmds[0];
            switch (vcmd) {
                case UPDATE_BINDING_CMD:
                    return UpdateBindingCommand.processCommand(this, command, data);
                case VALIDATE_BINDING_CMD:
                    return ValidateBindingCommand.processCommand(this, command, data);
                case REMOTE_EL_CMD:
                    return RemoteELCommand.processCommand(this, command, data);
                case REMOTE_CONVERTER_CMD:
                    return RemoteConverterCommand.processCommand(this, command, data);
                case FORM_SAVE_CMD:
                    return FormSaveCommand.processCommand(this, command, data);
                case CREATE_TEMPLATE_COMMAND:
                    return CreateTemplateCommand.processCommand(this, command, data);
                case INCLUDE_TEMPLATE_COMMAND:
                    return IncludeTemplateCommand.processCommand(this, command, data);
                case CREATE_VIEW_MODEL_COMMAND:
                    return CreateViewModelCommand.processCommand(this, command, data);
                case ON_DATA_LOADING_COMMAND:
                    return OnDataLoadingCommand.processCommand(this, command, data);
                case PROCESS_PAGING_MODEL_COMMAND:
                    return RegisterPagingModelCommand.processCommand(this, command, data);
                // A bean id unknown to idMappings sends nothing back; a known bean is serialized
                // and returned under the same command.
                case FETCH_BEAN_DATA_CMD: {
                    Map<String, String> args = (Map<String, String>) data.get("args");
                    String uuid = args.get(BEAN_UID);
                    //find bean
                    Object cachedBeanById = getCachedBeanById(uuid);
                    if (cachedBeanById != null) {
                        String objectString = null;
                        try {
                            objectString = writeValueAsString(cachedBeanById);
                        } catch (JsonProcessingException e) {
                            throw UiException.Aide.wrap(e);
                        }
                        Clients.sendClientCommand(view, command, new JavaScriptValue(objectString));
                    }
                    break;
                }
                // Clearing is skipped when there are no messages; a uuid that does not resolve is
                // stood in by a DummyComponent built from the view and that uuid.
                case REMOTE_CLEAR_VALIDATION_MESSAGE_CMD: {
                    ValidationMessages validationMessages = _binder.getValidationMessages();
                    if (validationMessages.getMessages().length > 0) {
                        Map<String, String> args = (Map<String, String>) data.get("args");
                        Component comp = view.getDesktop().getComponentByUuidIfAny(args.get("uuid"));
                        validationMessages.clearMessages(comp != null ? comp : new DummyComponent(view, args.get("uuid")),
                                args.get("prop"));
                    }
                    break;
                }
                // The client's referenceIndex is mapped to a group index with getGroupIndex; then
                // the group is opened or closed in the GroupsModel. Models that are not
                // GroupsListModel are ignored.
                case GROUP_OPEN_CMD: {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    String modelId = (String) args.get("model");
                    Object cachedBeanById = getCachedBeanById(modelId);
                    ListModel listModel = modelToListModel.get(cachedBeanById);
                    int index = (Integer) args.get("referenceIndex");
                    if (listModel instanceof GroupsListModel) {
                        List groupsInfos = ((GroupsListModel<?, ?, ?>) listModel).getGroupsInfos();
                        int groupIndex = getGroupIndex(groupsInfos, index);
                        GroupsModel gmodel = ((GroupsListModel<?, ?, ?>) listModel).getGroupsModel();
                        if ((boolean) args.get("open")) {
                            gmodel.addOpenGroup(groupIndex);
                            break;
                        } else {
                            gmodel.removeOpenGroup(groupIndex);
                            break;
                        }
                    }
                    break;
                }
                // The client path of child indexes becomes an int array, with a missing path
                // treated as empty; openable tree models add or remove it as an open path.
                case TREEITEM_OPEN_CMD: {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    String modelId = (String) args.get("model");
                    Object cachedBeanById = getCachedBeanById(modelId);
                    TreeModel treeModel = modelToTreeModel.get(cachedBeanById);
                    if (treeModel instanceof TreeOpenableModel) {
                        if ((boolean) args.get("open")) {
                            ((TreeOpenableModel) treeModel).addOpenPath(
                                    ((List<Integer>) Optional.ofNullable((List) args.get("referencePath"))
                                            .orElse(Collections.emptyList())).stream().mapToInt(i -> i).toArray());
                            break;
                        } else {
                            ((TreeOpenableModel) treeModel).removeOpenPath(
                                    ((List<Integer>) Optional.ofNullable((List) args.get("referencePath"))
                                            .orElse(Collections.emptyList())).stream().mapToInt(i -> i).toArray());
                            break;
                        }
                    }
                    break;
                }
                // The model id may name the ListModel itself or a model key from modelToListModel;
                // non-Selectable models are ignored, and DISABLE_CLIENT_UPDATE is held for the
                // whole change.
                case LIST_MODEL_SELECTION_CMD: {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    String modelId = (String) args.get("model");
                    Object cachedBeanById = getCachedBeanById(modelId);
                    ListModel listModel =
                            cachedBeanById instanceof ListModel ? (ListModel) cachedBeanById : modelToListModel
                                    .get(cachedBeanById);
                    if (listModel instanceof Selectable) {
                        final Selectable selectable = (Selectable) listModel;
                        Boolean isSelectAll = (Boolean) args.get("selectAll");
                        try {
                            view.setAttribute(DISABLE_CLIENT_UPDATE, Boolean.TRUE);
                            List<Integer> selection = (List<Integer>) args.get("itemsIndex");
                            if (selection == null) {
                                selection = Collections.emptyList();
                            } else {
                                // Null entries are dropped from the client's index list, and a
                                // missing list counts as empty.
                                selection = selection.stream().filter(i -> i != null)
                                        .collect(Collectors.toList());
                            }
                            final int modelSize = listModel.getSize();
                            // selectAll true selects all, and selectAll false with no indexes
                            // deselects all, both through the selection control; each returns
                            // early, with the finally block still clearing the flag.
                            if (isSelectAll != null) {
                                if (isSelectAll) { //select all
                                    ((Selectable) listModel).getSelectionControl().setSelectAll(true);
                                    return true;
                                } else if (selection.size() == 0) { //deselect all
                                    ((Selectable) listModel).getSelectionControl().setSelectAll(false);
                                    return true;
                                }
                            }
                            boolean multiple = ((Selectable) listModel).isMultiple();
                            // Single-selection models keep only the last index sent, so [2, 5]
                            // becomes [5].
                            if (!multiple && selection.size() > 1) {
                                //keep only the last item.
                                Integer lastSelIndex = selection.get(selection.size() - 1);
                                selection = new ArrayList<>();
                                selection.add(lastSelIndex);
                            }
                            Integer pageSize = (Integer) args.get("pageSize");
                            Integer activePage = (Integer) args.get("activePage");
                            Integer offset = (Integer) args.get("offset");
                            Integer limit = (Integer) args.get("limit");
                            // With no paging fields, the indexes are absolute and any outside 0 to
                            // size-1 are dropped before setSelection replaces the selection.
                            if (pageSize == null && activePage == null && offset == null && limit == null) {
                                selectable.setSelection(selection.stream().filter(i -> i >= 0 && i < modelSize)
                                        .map(i -> listModel.getElementAt(i))
                                        .collect(Collectors.toList()));
                            } else {
                                // With paging fields, the window starts at activePage × pageSize,
                                // or at offset when pageSize is absent, clamped to the model size.
                                // Page 2 of size 10 over 25 elements starts at 20.
                                long start = pageSize == null ? (offset == null ? 0 : offset) :
                                        (long) (activePage == null ? 0 : activePage) * pageSize;
                                int startIndex = (int) Math.max(0, Math.min(start, modelSize));
                                // In multiple mode, or with no indexes, each element in the window
                                // is added or removed by its page-relative index. For start 20,
                                // size 10 and model size 25, the end is 24, and index 3 selects
                                // element 23.
                                if (multiple || selection.size() <= 0) {
                                    int count = pageSize == null ? (limit == null ? 0 : limit) : pageSize;
                                    int endIndex = (int) Math.min((long) startIndex + Math.max(count, 0),
                                            modelSize) - 1;
                                    for (int i = 0; startIndex + i <= endIndex; i++) {
                                        Object element = listModel.getElementAt(startIndex + i);
                                        if (selection.contains(i)) {
                                            ((Selectable) listModel).addToSelection(element);
                                        } else {
                                            ((Selectable) listModel).removeFromSelection(element);
                                        }
                                    }
                                } else {
                                    ((Selectable) listModel).clearSelection();
                                    long selIndex = (long) startIndex + selection.get(0);
                                    if (selIndex >= 0 && selIndex < modelSize) {
                                        ((Selectable) listModel)
                                                .addToSelection(listModel.getElementAt((int) selIndex));
                                    }
                                }
                            }
                        } finally {
                            view.removeAttribute(DISABLE_CLIENT_UPDATE);
                        }
                    }
                    break;
                }
                // The model id may name a ListSubModel or a key whose ListModel is cast to one;
                // the matching elements for "value", limited by "nRows", are copied, serialized
                // and sent back under the same command.
                case LIST_SUBMODEL_CMD: {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    Object cachedBeanById = getCachedBeanById((String) args.get("model"));
                    final ListSubModel listSubModel =
                            cachedBeanById instanceof ListSubModel ? (ListSubModel) cachedBeanById : (ListSubModel) modelToListModel
                                    .get(cachedBeanById);
                    ListModel subModel =
                            listSubModel.getSubModel(args.get("value"), (Integer) args.get("nRows"));
                    List listData = new ArrayList<>();
                    for (int i = 0; i < subModel.getSize(); i++) {
                        listData.add(subModel.getElementAt(i));
                    }
                    String objectString = null;
                    try {
                        objectString = writeValueAsString(listData);
                    } catch (JsonProcessingException e) {
                        throw UiException.Aide.wrap(e);
                    }
                    Clients.sendClientCommand(view, command, new JavaScriptValue(objectString));
                    break;
                }
                // Toggles one element: the first whose value equals itemInfo as a String, or whose
                // bean uid equals it, is added to or removed from the selection, and the scan
                // stops there.
                case LIST_SUBMODEL_SELECTION_CMD: {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    Object cachedBeanById = getCachedBeanById((String) args.get("model"));
                    ListModel listModel =
                            cachedBeanById instanceof ListModel ? (ListModel) cachedBeanById : modelToListModel
                                    .get(cachedBeanById);
                    if (listModel instanceof Selectable) {
                        final Selectable selectable = (Selectable) listModel;
                        String itemInfo = (String) args.get("itemInfo");
                        boolean isSelected = (boolean) args.get("isSelected");

                        int size = listModel.getSize();
                        for (int i = 0; i < size; i++) {
                            Object element = listModel.getElementAt(i);
                            if ((element instanceof String && element.equals(itemInfo)) || getBeanUid(element)
                                    .equals(itemInfo)) {
                                try {
                                    view.setAttribute(DISABLE_CLIENT_UPDATE, Boolean.TRUE);
                                    if (isSelected) {
                                        selectable.addToSelection(element);
                                    } else {
                                        selectable.removeFromSelection(element);
                                    }
                                } finally {
                                    view.removeAttribute(DISABLE_CLIENT_UPDATE);
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                // A null path list clears the tree selection; otherwise the paths are added to the
                // current selection without clearing it first.
                case TREE_MODEL_SELECTION_CMD: {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    String modelId = (String) args.get("model");
                    Object cachedBeanById = getCachedBeanById(modelId);
                    TreeModel treeModel = modelToTreeModel.get(cachedBeanById);
                    if (treeModel instanceof TreeSelectableModel) {
                        final TreeSelectableModel selectable = (TreeSelectableModel) treeModel;
                        List<List<Integer>> selection = (List<List<Integer>>) args.get("itemsPath");
                        try {
                            view.setAttribute(DISABLE_CLIENT_UPDATE, Boolean.TRUE);
                            if (selection == null) {
                                selectable.clearSelection();
                            } else {
                                selectable.addSelectionPaths(
                                        selection.stream().map(path -> path.stream().mapToInt(i -> i).toArray())
                                                .collect(Collectors.toList()).toArray((new int[0][0])));
                            }
                        } finally {
                            view.removeAttribute(DISABLE_CLIENT_UPDATE);
                        }
                    }
                    break;
                }
                default:
                    // Default branch: vcmd is treated as a view model command. The allowed
                    // commands are the values of @ToServerCommand on the view model class plus the
                    // names of match media methods from the binder.
                    ToServerCommand ccmd =
                            ViewModelAnnotationResolvers.getAnnotation(BindUtils.getViewModelClass(viewModel),
                                    ToServerCommand.class);
                    List<String> allowedCommands = new ArrayList<>();
                    if (ccmd != null) {
                        allowedCommands.addAll(Arrays.asList(ccmd.value()));
                    }
                    //collect all defined match media to commands in viewmodel
                    Map<String, Method> mmv = _binder.getMatchMediaValue();
                    // Match media handlers can be triggered from the client, so their names are
                    // added to the allowed list.
                    if (!mmv.isEmpty()) {
                        allowedCommands.addAll(mmv.keySet());
                    }
                    Object argsData = data.get("args");
                    Map<String, Object> args = Collections.emptyMap();
                    // Any argument that is a JSON object with a bean id is replaced by that bean,
                    // updated from the object's "value" through the setter mapper; if reading
                    // fails, the bean is passed unchanged.
                    if (argsData instanceof Map) {
                        args = (Map<String, Object>) argsData;
                        for (Map.Entry<String, Object> me : args.entrySet()) {
                            if (me.getValue() instanceof JSONObject) {
                                JSONObject json = (JSONObject) me.getValue();
                                String bid = (String) json.get(BEAN_UID);
                                if (bid != null) {
                                    boolean isForm = false;
                                    if (bid != null) {
                                        // A "$$" in the id marks a form: "AB_r$$" becomes "AB_r",
                                        // and the cached bean is wrapped in a form proxy before
                                        // the update.
                                        String newbuid = bid.replace("$$", "");
                                        if (!newbuid.equals(bid)) {
                                            isForm = true;
                                            bid = newbuid;
                                        }
                                    }
                                    Object valueBean = getCachedBeanById(bid);
                                    if (valueBean != null) {
                                        JavaType javaType = ObjectMappers.SETTER_OBJECT_MAPPER.getTypeFactory()
                                                .constructType(valueBean.getClass());

                                        // For a form the update is read into the proxy, so the
                                        // cached bean itself is changed only through the proxy.
                                        valueBean = isForm ?
                                                ProxyHelper.createFormProxy(valueBean, valueBean.getClass()) :
                                                valueBean;

                                        ObjectReader valueObjectReader =
                                                ObjectMappers.SETTER_OBJECT_MAPPER.readerForUpdating(valueBean);
                                        valueObjectReader = valueObjectReader.forType(javaType);

                                        try {
                                            Object valueObj =
                                                    valueObjectReader.readValue(
                                                            JSONValue.toJSONString(json.get("value")));
                                            args.put(me.getKey(), valueObj);
                                        } catch (Exception e) {
                                            args.put(me.getKey(), valueBean);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The list of remote EL argument names is removed from the map before it is
                    // passed on, so the command never receives it.
                    List remoteCmdArgs = (List) args.remove(REMOTE_CMD_ARG); //generate remote args when send online command 
                    if (remoteCmdArgs != null) {
                        processRemoteArgs(args, remoteCmdArgs);
                    }
                    if (cmd.startsWith("onBindCommand$")) {
                        // Without a "$__$" part, a command not listed and without "*" in the list
                        // is declined with false, and nothing reaches the binder.
                        if (vcmds.length == 1 && !allowedCommands.contains("*") && !allowedCommands.contains(vcmd)) {
                            return false;
                        }
                        _binder.sendCommand(vcmd, args);
                    } else if (cmd.startsWith("onBindGlobalCommand$")) {
                        // Global commands have their arguments parsed against the view and command
                        // string, then are posted on the binder's queue name and scope.
                        ClientBinderImpl.parseEventArguments(args, view, command);
                        BindUtils.postGlobalCommand(_binder.getQueueName(), _binder.getQueueScope(), vcmd, args);
                    } else if (cmd.startsWith("onBindCommandUpload$")) {
                        // An upload command receives one argument holding the UploadEvent built
                        // from this request.
                        _binder.sendCommand(vcmd,
                                Collections.singletonMap("$ZKCLIENTUPLOADINFO$", UploadEvent.getUploadEvent(vcmd,
                                        request.getComponent(), request)));
                    }
                    // Changes tracked during the command, or null, are always sent back under the
                    // original command string so the client can finish its call.
                    Object updates = args != null ? args.get(COMMAND_TRACKING_ARGUMENTS_CHANGES) : null;
                    Clients.sendClientCommand(view, command, updates);
                    return true;
            }
            return true;
        } else if ("$rms$".equals(cmd)) {
            // remove stale components
            Object o = data.get("");
            // "$rms$" with an array detaches each listed component that still exists on the
            // desktop.
            if (o instanceof JSONArray) {
                ((JSONArray) o).forEach(d -> {
                    Desktop desktop = Executions.getCurrent().getDesktop();
                    Component component = desktop.getComponentByUuidIfAny(String.valueOf(d));
                    if (component != null) {
                        component.detach();
                    }
                });
            } else {
                // Without an array, the view itself is detached, but only on a VolatilePage.
                if (view.getPage() instanceof VolatilePage) { //only on volatile page will check stale components
                    view.detach();
                }
            }
        }
        return false;
    }

    // Replaces each listed argument's string value with its resolved remote EL value, passing the
    // whole argument map to the resolver.
    private void processRemoteArgs(Map<String, Object> args, List<String> remoteArgs) {
        for (String arg : remoteArgs) {
            args.put(arg, RemoteELCommand.resolveRemoteEL(this, (String) args.get(arg), args));
        }
    }

    /**
     * Evaluates an expression with the given expression string against the target Component.
     */
    protected Object evalExpression(Component target, String expression) {
        // Evaluates against target in a fresh bind context rooted at the view; used for converter
        // expressions and converter arguments.
        BindEvaluatorX evaluatorX = getEvaluatorX();
        return evaluatorX.getValue(BindContextUtil.newBindContext(getBinder(), null, false, null, view, null), target,
                evaluatorX.parseExpressionX(null, expression, Object.class));
    }

    /**
     * Parses converter info and return the parameters map
     *
     * @param comp     target component with converter annotation
     * @param propName the property on which the converter is
     * @return null if no converter defined, or map of converter parameters
     */
    private Map<String, String[]> parseConverter(Component comp, String propName) {
        // Zero converters gives null; more than one is a syntax error.
        ComponentCtrl compCtrl = (ComponentCtrl) comp;
        Collection<Annotation> annos = compCtrl.getAnnotations(propName, "converter");

        if (annos.size() == 0) {
            return null;
        } else if (annos.size() > 1) {
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("Allow only one converter for " + propName + " of " + comp, comp));
        }

        Annotation ann = annos.iterator().next();
        String expr = null;
        for (Iterator<Map.Entry<String, String[]>> it = ann.getAttributes().entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, String[]> entry = it.next();
            final String tag = entry.getKey();
            final String[] tagExpr = entry.getValue();

            if (VALUE_ANNO_ATTR.equals(tag)) { // "value"
                expr = AnnotationUtil.testString(tagExpr, ann);
            }
        }
        if (Strings.isBlank(expr)) {
            throw new IllegalSyntaxException(MiscUtil
                    .formatLocationMessage("value of converter is empty, check " + propName + " of " + comp, comp));
        }
        // Returns all attributes of the converter annotation, including "value", which the callers
        // read as the converter expression.
        return annos.iterator().next().getAttributes();
    }

    /**
     * Finds a Converter of the given converter expression.
     * <p>
     * The expression is evaluated first; if the result is a converter, it is returned. If the result is a
     * converter name, the converters added to this composer are searched first, then the system converters.
     * </p>
     * <p>
     * if nothing is found, an UiException will be thrown
     * </p>
     *
     * @param target in order to find a ValueResolver to solve some binding values
     * @param expr   converter's expression
     * @return a converter
     */
    protected Converter findConverter(Component target, String expr) {
        // The expression may give a Converter directly or a name; a name is looked up in this
        // composer's converters and then in SystemConverters, and any other result throws
        // ClassCastException.
        Object converterObj = evalExpression(target, expr);

        Converter converter;
        if (converterObj instanceof Converter) {
            converter = (Converter) converterObj;
        } else if (converterObj instanceof String) {
            String converterName = (String) converterObj;
            converter = this._converters.get(converterName);
            if (converter == null) { // try to find it in the system converters
                converter = SystemConverters.get(converterName);
            }
            if (converter == null) {
                throw new UiException("Cannot find converter: " + converterName);
            }
        } else {
            throw new ClassCastException("result of expression '" + expr + "' is not a Converter, is " + converterObj);
        }
        return converter;
    }


    // String argument values from the client are evaluated as expressions against target; other
    // values are passed as they are. The context returns only these arguments.
    protected BindContext prepareConverterContext(final Component target, Map<String, Object> paramsFromClient) {
        final Map<String, Object> converterArgs = new HashMap<>();
        for (Map.Entry<String, Object> paramExpr : paramsFromClient.entrySet()) {
            Object value = paramExpr.getValue();
            converterArgs.put(paramExpr.getKey(),
                    value instanceof String ? evalExpression(target, (String) value) : value);
        }

        return new BindContextImpl(null, null, false, null, target, null) {
            public Map<String, Object> getConverterArgs() {
                return converterArgs;
            }

            public Object getConverterArg(String key) {
                return converterArgs.get(key);
            }
        };
    }

    @SuppressWarnings("unused")
    protected Object doConvertCoerceToBean(Object origin, Component comp, String converterExpr,
                                           Map<String, Object> converterParams) {
        // A null converter expression returns the value unchanged.
        Object value = origin;
        if (converterExpr != null) {
            Converter converter = findConverter(comp, converterExpr);
            value = converter.coerceToBean(origin, comp, prepareConverterContext(comp, converterParams));
        }
        return value;
    }

    @SuppressWarnings("unused")
    protected Object coerceToBeanProp(Object bean, String prop, Object value) {
        // Converts a client value to the type of the bean's first setter for prop; a null value,
        // or a bean without such a setter, returns the value unchanged.
        boolean hasConverted = false;
        if (value != null) {
            Method[] methods = ReflectionUtil.getSetter(bean.getClass(), prop);
            Method method = methods.length > 0 ? methods[0] : null;
            if (method != null) {
                Type[] genericParameterTypes = method.getGenericParameterTypes();
                if (genericParameterTypes != null && genericParameterTypes.length > 0)  {
                    Type genericParameterType = genericParameterTypes[0];
                    // A generic parameter such as List<Foo> is converted through the
                    // composer-aware mapper when the value's class is not assignable to the raw
                    // type: a plain list for a List<Foo> setter is left alone.
                    if (genericParameterType instanceof ParameterizedType &&
                            !value.getClass().isAssignableFrom(genericParameterType.getClass()) &&
                                    !((Class<?>)((ParameterizedType) genericParameterType).getRawType()).isAssignableFrom(value.getClass())) {
                        value = ObjectMappers.convert(this, value, (ParameterizedType) genericParameterType);
                        hasConverted = true;
                    }
                }
                else {
                    Class targetClz = method.getParameterTypes()[0];
                    if (!value.getClass().isAssignableFrom(targetClz)) {
                        value = ObjectMappers.convert(value, targetClz);
                        hasConverted = true;
                    }
                }
                // For a plain parameter class, conversion happens only when neither class is
                // assignable to the other, so a subclass or superclass value passes through.
                if (!hasConverted) {
                    Class targetClz = method.getParameterTypes()[0];
                    // toLocalDateTime, value is ZonedDateTime
                    // toDate, value is LocalDate
                    if (!value.getClass().isAssignableFrom(targetClz) && !targetClz.isAssignableFrom(value.getClass())) {
                        value = ObjectMappers.convert(value, targetClz);
                    }
                }
            }
        }
        return value;
    }

    protected boolean doValidate(Map<String, Object> validatorData, Map<String, Object> validatorProperty, Object bean,
                                 Component comp, String prop, Object value) {
        // Client-sent "properties" become extra Property objects, each with its bean looked up by
        // id and its value coerced to the setter type.
        JSONArray clientProperties = (JSONArray) validatorProperty.get("properties");
        Set<Property> properties = new HashSet<>();

        if (clientProperties != null) {
            for (Object clientProperty : clientProperties) {
                JSONObject clientProp = (JSONObject) clientProperty;
                Object propBean = getCachedBeanById((String) clientProp.get(BEAN_UID));
                String propStr = (String) clientProp.get("prop");

                Object finalValue = coerceToBeanProp(propBean, propStr, clientProp.get("value"));
                properties.add(new PropertyImpl(propBean, propStr, finalValue));
            }
        }
        try {
            // When a getter for prop exists and the value is not an instance of its return type,
            // the value is converted to that type first; a missing getter leaves it as it is.
            AccessibleObject accessibleObject =
                    Classes.getAccessibleObject(bean.getClass(), prop, new Class[0], 4);
            if (accessibleObject instanceof Method) {
                Class<?> returnType = ((Method) accessibleObject).getReturnType();
                if (!returnType.isInstance(value)) {
                    value = ObjectMappers.convert(value, returnType);
                }
            }
        } catch (NoSuchMethodException ignored) {
        }

        // The validator expression is the first entry of the "value" list, removed from
        // validatorData so only the remaining entries go to the binding as arguments.
        String field = (String) validatorProperty.get("field");
        return _binder.doValidate(comp,
                new ClientSavePropertyBindingImpl(_binder, comp, field, new PropertyImpl(bean, prop, value),
                        (String) ((List) validatorData.remove(VALUE_ANNO_ATTR)).get(0), validatorData,
                        properties), true);
    }


    // Uses the getter mapper created in doAfterCompose or readObject; calling earlier fails.
    public String writeValueAsString(Object value) throws JsonProcessingException {
        return objectMapper.writeValueAsString(value);
    }


    // Notifies the properties that depend on prop, once per execution. With dependsOnMap {uid:
    // {"firstName": ["fullName"]}}, a call for "firstName" notifies "fullName" and records
    // "uid$fullName", so a later call for "fullName" in the same execution returns early.
    public void notifyDependsOn(Object bean, String beanUid, String prop) {
        if (beanUid == null) {
            beanUid = getBeanUid(bean);
        }
        Map<String, Set<String>> dependsOnInfo = this.dependsOnMap.get(beanUid);

        Execution exec = Executions.getCurrent();
        String key = "org.zkoss.clientbind.bind.dependson";
        // The handled set lives on the current execution, so it starts empty with each request.
        Set<String> dependsOnHandled = (Set<String>) exec.getAttribute(key);
        if (dependsOnHandled == null) {
            dependsOnHandled = new HashSet<>(1);
            exec.setAttribute(key, dependsOnHandled);
        } else if (dependsOnHandled.contains(beanUid + '$' + prop)) { //we already notified you so skip
            return;
        }

        if (dependsOnInfo != null) {
            Set<String> infoSet = null;
            // "." or "*" means the whole bean changed, so the dependents of every property are
            // notified.
            if (".".equals(prop) || "*".equals(prop)) {
                infoSet = new HashSet<>();
                for (Map.Entry<String, Set<String>> entry : dependsOnInfo.entrySet()) {
                    infoSet.addAll(entry.getValue());
                }
            } else {
                infoSet = dependsOnInfo.get(prop);
            }
            if (infoSet != null) {
                for (String info : infoSet) {
                    _binder.notifyChange(bean, info);
                    dependsOnHandled.add(beanUid + '$' + info);
                }
            }
        }
    }

    
    // A model with a ListModel returns that model's window from getPartialFromListModel; a
    // Collection with a rod size returns a copy of the window; anything else is returned
    // unchanged.
    public Object getPartialFromModel(Object model, int offset) {
        ListModel listModel = modelToListModel.get(model);
        if (listModel != null) {
            return getPartialFromListModel(listModel, offset).getX();
        }
        Integer rodSize = modelRodSizeMap.get(model);
        if (rodSize != null && model instanceof Collection) {
            //get partial collection data
            Collection modelData = (Collection) model;
            int size = modelData.size();
            // The window is offset up to offset + rodSize, capped at the size: 10 items, offset 4
            // and rod size 3 give items 4, 5 and 6.
            int limit = offset + rodSize;
            if (limit > size) {
                limit = size;
            }
            Collection partialData = null;
            // The copy keeps the collection kind: a LinkedList for lists, a LinkedHashSet for
            // sets, an ArrayList otherwise.
            if (model instanceof List) {
                partialData = new LinkedList();
            } else if (model instanceof Set) {
                partialData = new LinkedHashSet<>();
            } else {
                partialData = new ArrayList<>();
            }
            Iterator iterator = modelData.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (index < offset) {
                    index++;
                    continue;
                } else if (index >= limit) {
                    break;
                } else {
                    index++;
                    partialData.add(next);
                }
            }
            model = partialData;
        }
        return model;
    }

    
    // Returns the window of elements from offset, plus the current selection, or null when the
    // model is not Selectable.
    public Pair<List, java.util.Set> getPartialFromListModel(ListModel<?> model, int offset) {
        Integer rodSize = modelRodSizeMap.get(model);
        // With no size under the model itself, the size is read under the key mapped to this model
        // in modelToListModel, the last match winning, or under its groups model for a
        // GroupsListModel.
        if (rodSize == null) { // the limit of a model the converter replaced is kept under the view model's object
            Object viewModelObject = model instanceof GroupsListModel ? ((GroupsListModel<?, ?, ?>) model).getGroupsModel() : null;
            for (Map.Entry<Object, ListModel> me : modelToListModel.entrySet()) {
                if (me.getValue() == model) {
                    viewModelObject = me.getKey();
                }
            }
            rodSize = modelRodSizeMap.get(viewModelObject);
        }
        int size = model.getSize();
        // Without any rod size the window runs from offset to the end of the model.
        int limit = rodSize != null ? offset + rodSize : size;
        if (limit > size) {
            limit = size;
        }

        //get partial collection data
        List partialData = new ArrayList<>();
        for (int i = offset; i < limit; i++) {
            partialData.add(model.getElementAt(i));
        }
        java.util.Set selection = null;
        if (model instanceof Selectable) {
            selection = ((Selectable<?>) model).getSelection();
        }
        return new Pair<>(partialData, selection);
    }

    /**
     * runtime-get groupsInfo data from model
     */
    public static String getGroupsInfoValueStringFromModel(GroupsListModel<?, ?, ?> groupsListModel) {
        // Covers the whole model with adjusted indexes; an empty model gives an end index of -1,
        // so no group is written.
        return getGroupsInfoValueStringFromModel(groupsListModel, 0, groupsListModel.getSize() - 1, true);
    }

    /**
     * runtime-get groupsInfo data from model
     */
    public static String getGroupsInfoValueStringFromModel(GroupsListModel<?, ?, ?> groupsListModel, int startIndex,
                                                           int endIndex, boolean adjustIndex) {
        // Builds client text describing groups and group feet within startIndex to endIndex. With
        // adjustIndex, a group starting at 5 when startIndex is 5 writes
        // $0$$open$:"true",$0$:"model:group", and its foot at 8 writes $3$:"model:groupfoot",.
        StringBuilder sb = new StringBuilder();
        // we have to re-indexing
        GroupsModel groupsModel = groupsListModel.getGroupsModel();
        List<int[]> groupsInfos = groupsListModel.getGroupsInfos();
        int groupIndex = 0;
        for (int[] info : groupsInfos) {
            // Groups are walked in order, so the loop stops at the first group starting past the
            // range.
            if (info[0] > endIndex) { //already beyond the requested range
                break;
            }
            if (info[0] >= startIndex) {
                // A group's header is written only if its start lies in the range; groupIndex
                // still advances for every group, so open states stay aligned.
                int reIndex = adjustIndex ? info[0] - startIndex : info[0];
                //add group
                sb.append('$').append(reIndex).append("$$")
                        .append("open$:\"").append(groupsModel.isGroupOpened(groupIndex)).append("\",");
                sb.append('$').append(reIndex).append('$').append(":\"").append("model:group\",");
            }
            // A foot is written only if the group has one and its index info[2] lies in the range,
            // so a range can hold a group's foot without its header.
            if (groupsModel.hasGroupfoot(groupIndex) && info[2] >= startIndex && info[2] <= endIndex) {
                //add group foot
                int reIndex = adjustIndex ? info[2] - startIndex : info[2];
                sb.append('$').append(reIndex).append('$').append(":\"").append("model:groupfoot\",");
            }
            groupIndex++;
        }
        return sb.toString();
    }


    // Returns null for an id that was never cached or was cleared by renderProperties.
    public Object getCachedBeanById(String id) {
        return this.idMappings.get(id);
    }

    public void setCachedBeanById(String id, Object data) {
        this.idMappings.put(id, data);
    }

    // Form bean cache: null until initCachedFormBeans, and cleared by setting it back to null.
    protected Object getCachedFormBeanById(String id) {
        return (formIdMappings != null) ? formIdMappings.get(id) : null;
    }

    protected void setCachedFormBeanById(String id, Object data) {
        if (formIdMappings != null) {
            formIdMappings.put(id, data);
        }
    }

    protected void clearCachedFormBeans() {
        this.formIdMappings = null;
    }

    protected void initCachedFormBeans() {
        this.formIdMappings = new HashMap<>();
    }

    // Builds an id from the identity hash of the bean, or of a form proxy's origin object,
    // followed by "$$" for a form. A hash of 27 gives "AB_r", and "AB_r$$" as a form.
    public String getBeanUid(Object bean) {
        boolean isForm = bean instanceof FormProxyObject;
        int hashCode = System.identityHashCode(isForm ? ((FormProxyObject) bean).getOriginObject() : bean);
        // The letter part comes from numToAbc and the rest is the unsigned hash in base 36, joined
        // by an underscore.
        String uid = numToAbc(hashCode) + '_' + Integer.toUnsignedString(hashCode, 36);
        if (isForm) {
            uid += "$$";
        }
        return uid;
    }

    // converts the unsigned value of num to a letter sequence (A-Z)
    private static String numToAbc(int num) {
        long unsigned = Integer.toUnsignedLong(num);
        Deque<String> sb = new LinkedList<>();
        do {
            long j = unsigned % 26 + 65;
            sb.addFirst(String.valueOf((char) j));
            unsigned = unsigned / 26;
            // Subtracting one after each division makes the sequence bijective: 0 gives "A", 25
            // gives "Z", 26 gives "AA", and 27 gives "AB".
            unsigned -= 1;
        } while (unsigned >= 0);
        return String.join("", sb);
    }

    // Marks a listbox for client rod with a top pad, a zero offset and the initial rod size in the
    // bindings map sent to the client.
    private static void initListboxRODProperties(Map<String, Object> properties, int topPad, int rodSize) {
        properties.put("_topPad", topPad);
        properties.put("_offset", 0);
        properties.put("_listbox$rod", true);
        properties.put("initRodSize", rodSize);
    }

    // Grid counterpart of initListboxRODProperties, differing only in the rod flag key.
    private static void initGridRODProperties(Map<String, Object> properties, int topPad, int rodSize) {
        properties.put("_topPad", topPad);
        properties.put("_offset", 0);
        properties.put("_grid$rod", true);
        properties.put("initRodSize", rodSize);
    }

    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        // write everything
        s.defaultWriteObject();
    }

    // objectMapper is transient, so a deserialized composer builds a new getter mapper bound to
    // itself.
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        objectMapper = ObjectMappers.createGetterObjectMapper(this);
    }

    // After activation, view model variables are wired again, and every list or tree data listener
    // that implements ComponentActivationListener is told about it.
    @Override
    public void didActivate(Component comp) {
        Selectors.rewireVariablesOnActivate(comp, getViewModel(),
                Selectors.newVariableResolvers(BindUtils.getViewModelClass(viewModel), null));
        for (Map.Entry<Object, ListModel> me : modelToListModel.entrySet()) {
            List<ListDataListener> listDataListeners = me.getValue().getListDataListeners();
            for (ListDataListener listener : listDataListeners) {
                if (listener instanceof ComponentActivationListener) {
                    ((ComponentActivationListener) listener).didActivate(comp);
                }
            }
        }
        for (Map.Entry<Object, TreeModel> me : modelToTreeModel.entrySet()) {
            List<TreeDataListener> treeDataListeners = me.getValue().getTreeDataListeners();
            for (TreeDataListener listener : treeDataListeners) {
                if (listener instanceof ComponentActivationListener) {
                    ((ComponentActivationListener) listener).didActivate(comp);
                }
            }
        }
    }

    // Before passivation, the same listeners are notified; variable wiring is left alone here.
    @Override
    public void willPassivate(Component comp) {
        for (Map.Entry<Object, ListModel> me : modelToListModel.entrySet()) {
            List<ListDataListener> listDataListeners = me.getValue().getListDataListeners();
            for (ListDataListener listener : listDataListeners) {
                if (listener instanceof ComponentActivationListener) {
                    ((ComponentActivationListener) listener).willPassivate(comp);
                }
            }
        }
        for (Map.Entry<Object, TreeModel> me : modelToTreeModel.entrySet()) {
            List<TreeDataListener> treeDataListeners = me.getValue().getTreeDataListeners();
            for (TreeDataListener listener : treeDataListeners) {
                if (listener instanceof ComponentActivationListener) {
                    ((ComponentActivationListener) listener).willPassivate(comp);
                }
            }
        }
    }

}
