/*
 * Lets a tree-list form browse a remote front proxy: the left tree lists folders and the list
 * shows the selected folder's files one page at a time. Each remote call builds a thread EBContext
 * from the form's custom parameters (bank login, bank version, proxy ip and port), sends a JSON
 * request through requestReceiptFileApi, and destroys the context in a finally block. Tree node
 * ids are mapped to full paths in the page cache; treeNodeClick stores the chosen id under
 * SELECT_ID, and the list data provider turns it back into a path. The view_md5 and download
 * operations work on selected rows, whose number holds the full path and whose name holds the file
 * name.
 */
package kd.ebg.receipt.formplugin.plugin.remote;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.formplugin.pojo.receipt.FilterTypeUtils;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileInfo;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileListResponseBody;
import kd.ebg.receipt.formplugin.util.StringUtils;

public class BankLoginProxyLeftTreePlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankLoginProxyLeftTreePlugin.class);

    //树控件KEY
    public final static String KEY_TREEVIEW = "treeview";
    //根节点id
    public static final String ROOT_ID = "01";
    //选中的节点
    public static final String SELECT_ID = "selectNodeId";
    /**
     * Fallback folder when the form has no rootPath parameter; loadChildNode also compares against
     * it so that root children become "/name" rather than "//name".
     */
    public static final String ROOT_PATH = "/";
    /**
     * Keys read from the form's custom parameters; a missing key makes the matching getter return
     * the root path or an empty string.
     */
    public static final String ROOT_PATH_KEY = "rootPath";
    public static final String BANK_KEY = "bankVersionID";
    public static final String BANK_LOGIN_KEY = "bankLoginID";
    /**
     * Entity queried only to get a collection with the list's columns, to which the remote file
     * rows are then appended.
     */
    public static final String RECEIPT_REMOTE_BANK_LOGIN_FILE_KEY = "receipt_remote_bank_login";
    //查看MD5
    public static final String VIEW_MD5_KEY = "view_md5";
    //文件过滤条件
    private LinkedList<QFilter> rowQFilter = new LinkedList<>();
    /**
     * Total reported by the proxy's num field in the last file listing, set to 0 when that listing
     * fails; getData copies it to the query result and the page cache.
     */
    private int dataCount = 0;

    /**
     * Rebuilds rowQFilter on every call, so filters from an earlier search never carry over. Only
     * file_name conditions are kept. A null or empty filter list leaves it empty, and the next
     * page is then fetched without filtering.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        rowQFilter.clear();
        if (CollectionUtil.isNotEmpty(qFilters)) {
            for (QFilter qFilter : qFilters) {
                if ("enable".equalsIgnoreCase(qFilter.getProperty())) {
                    // enable 条件不参与文件过滤
                } else if ("file_name".equalsIgnoreCase(qFilter.getProperty())) {
                    rowQFilter.add(qFilter);
                }
            }
        }
    }

    /**
     * Replaces the default list provider so that rows come from the remote proxy listing instead
     * of a database query on the entity.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        IPageCache iPageCache = getPageCache();
        String dataCountCacheKey = "data_count";
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public int getRealCount() {
                // Returns the count cached by the last getData call; getData must have run first,
                // since parsing a missing cache value throws NumberFormatException.
                return Integer.parseInt(iPageCache.get(dataCountCacheKey));
            }
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                //当前页码
                int currentPage = start / limit + 1;
                int pageSize = limit;
                // SELECT_ID holds the clicked node id, and the node's full path is cached under
                // that id. Before any click, or when the id has no cached path, the configured
                // root folder is listed.
                String nodeId = iPageCache.get(SELECT_ID);
                String path = iPageCache.get(nodeId);
                if (StringUtils.isEmpty(path)) {
                    path = getRootPath();
                }
                //获取文件列表
                DynamicObjectCollection dObjectCollection = getCollection(path, currentPage, pageSize);
                // The same count goes to the query result and the page cache so getRealCount later
                // reports the total this page was built with.
                getQueryResult().setCollection(dObjectCollection);
                getQueryResult().setDataCount(dataCount);
                iPageCache.put(dataCountCacheKey, dataCount + "");
                return dObjectCollection;
            }
            private DynamicObjectCollection getCollection(String path, int pageNo, int pageSize) {
                String selectFields = "name,number,file_path,file_name,enable,modifytime,file_size";
                DynamicObjectCollection dCollection = QueryServiceHelper.query(RECEIPT_REMOTE_BANK_LOGIN_FILE_KEY, selectFields, null);
                List<ReceiptFileInfo> fileList;
                // Only the first file_name condition is sent. Its compare type comes from
                // FilterTypeUtils, and its value is passed as the name only when it is a String,
                // otherwise the name stays null.
                if (!rowQFilter.isEmpty()) {
                    FilterTypeUtils filterTypeUtils = new FilterTypeUtils();
                    QFilter qFilter = rowQFilter.getFirst();
                    String filterName = null;
                    int filterType = filterTypeUtils.getFilterType(qFilter);
                    if (qFilter.getOriginValue() != null && qFilter.getOriginValue() instanceof String) {
                        filterName = (String) qFilter.getOriginValue();
                    }
                    fileList = filterFileByTypeAndName(path, pageNo, pageSize, filterType, filterName);
                } else {
                    fileList = getFileListByParentPath(path, pageNo, pageSize);
                }

                // Each remote file becomes one row: number carries the full path and name the bare
                // file name, which the view_md5 and download operations later split to get the
                // parent folder.
                for (ReceiptFileInfo receiptFileInfo : fileList) {
                    DynamicObject data = dCollection.addNew();
                    data.set("file_path", receiptFileInfo.getParentPath());
                    data.set("file_name", receiptFileInfo.getFileName());
                    data.set("name", receiptFileInfo.getFileName());
                    data.set("number", receiptFileInfo.getPath());
                    data.set("file_size", receiptFileInfo.getSize());
                    if (receiptFileInfo.getEditTime() != null){
                        data.set("modifytime", receiptFileInfo.getEditTime());
                    }
                    //是否存在
                    data.set("enable", "1");
                }
                return dCollection;
            }
        });
    }

    /**
     * Handles three operation keys. When rows are selected, view_md5 and download always cancel
     * the platform's own operation on every path, after success or after showing an error; with no
     * rows selected nothing is cancelled. search only refreshes the list so that setFilter and
     * getData run again.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (VIEW_MD5_KEY.equals(operateKey)) {
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                StringBuilder message = new StringBuilder();
                String filePath = "";
                try {
                    String bankLoginID = getBankLoginID();
                    String bankVersionID = getBankVersionID();
                    // Context comes from the form parameters plus the current tenant, and
                    // requestReceiptFileApi reads it; the finally block destroys it even when a
                    // call throws.
                    EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID).bankVersionID(bankVersionID).
                            customID(RequestContext.get().getTenantId()).build();
                    EBContext.setContext(ebContext);
                    EBContext.initParameter();
                    for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                        String fileName = selectedRow.getName();
                        String path = selectedRow.getNumber();
                        // Parent folder is the full path cut before the last occurrence of the
                        // name, e.g. "/a/b/r.pdf" with "r.pdf" gives "/a/b/". If the name is not
                        // in the path, lastIndexOf gives -1, substring throws, and the catch below
                        // reports it.
                        String parentPath = path.substring(0, path.lastIndexOf(fileName));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "listMD5ByPath");
                        jsonObject.put("path", parentPath);
                        jsonObject.put("name", fileName);
                        ReceiptFileListResponseBody receiptFileListResponseBody = requestReceiptFileApi(jsonObject.toJSONString());
                        List<ReceiptFileInfo> receiptFileInfos = receiptFileListResponseBody.getFiles();
                        // Only the first entry returned for each file is used. The MD5 of every
                        // matched file is appended to one message, and filePath keeps the path of
                        // the last match, which is shown along with it.
                        if (receiptFileInfos.size() > 0) {
                            ReceiptFileInfo receiptFileInfo = receiptFileInfos.get(0);
                            filePath = path;
                            message.append("MD5:").append(receiptFileInfo.getMD5());
                        }
                    }
                    getView().showMessage(message.toString(), filePath, MessageTypes.Default);
                    args.setCancel(true);
                } catch (Throwable e) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("获取MD5值失败，失败原因：%s。", "BankLoginProxyLeftTreePlugin_0", "ebg-receipt-formplugin"), e.getMessage()));
                    args.setCancel(true);
                } finally {
                    EBContext.destroy();
                }
            }
        }
        if ("search".equals(operateKey)) {
            IListView iListView = (IListView) this.getView();
            iListView.refresh();
        }
        if ("download".equals(operateKey)) {
            //下载
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                try {
                    String bankLoginID = getBankLoginID();
                    String bankVersionID = getBankVersionID();
                    EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID).bankVersionID(bankVersionID).
                            customID(RequestContext.get().getTenantId()).build();
                    EBContext.setContext(ebContext);
                    EBContext.initParameter();
                    for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                        String fileName = selectedRow.getName();
                        String path = selectedRow.getNumber();
                        String parentPath = path.substring(0, path.lastIndexOf(fileName));
                        JSONObject jsonObject = new JSONObject();
                        // The same listMD5ByPath request is sent only to learn the file's size
                        // before downloading.
                        jsonObject.put("type", "listMD5ByPath");
                        jsonObject.put("path", parentPath);
                        jsonObject.put("name", fileName);
                        ReceiptFileListResponseBody receiptFileListResponseBody = requestReceiptFileApi(jsonObject.toJSONString());
                        List<ReceiptFileInfo> receiptFileInfos = receiptFileListResponseBody.getFiles();
                        if (receiptFileInfos.size() > 0) {
                            ReceiptFileInfo receiptFileInfo = receiptFileInfos.get(0);
                            String size = receiptFileInfo.getSize();
                            // Size is parsed as a long and compared with 1024 times the configured
                            // limit: with the default of 100 any size above 102400 is refused. A
                            // non-numeric size throws and the outer catch reports it.
                            if (Long.parseLong(size) > 1024 * getFileMaxLength()) {
                                getView().showErrorNotification(String.format(ResManager.loadKDString("当前文件大于100M,不支持在线下载，请到%s服务器对应目录下查看。", "BankLoginProxyLeftTreePlugin_2", "ebg-receipt-formplugin"), getIp()));
                                args.setCancel(true);
                                return;
                            }
                            //获取文件保存路径
                            String savePath = FileStorageUtil.getFileBatchBakPathByTransDate(bankVersionID, "sftp");
                            File receiptFile = FileCommonUtils.getFileByPath(savePath + File.separator + fileName);
                            // Canonical paths resolve "..", so a name such as "../x" that lands
                            // outside savePath raises a ReceiptException, which the outer catch
                            // shows as a download failure.
                            if (!isInsideFolder(savePath, receiptFile)) {
                                throw new ReceiptException("Invalid file name: " + fileName);
                            }
                            // An existing local copy is deleted first so the new download replaces
                            // it; if deletion fails, this file is skipped and the loop moves to
                            // the next row.
                            boolean isDelete = true;
                            if (receiptFile.exists()) {
                                //如果已经有了，就删除掉重下
                                isDelete = receiptFile.delete();
                            }
                            if (isDelete) {
                                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil("", LocalDate.now());
                                bankReceiptApiUtil.downloadReceiptFileWithPath(parentPath, fileName, savePath);
                                try {
                                    // The whole file is read into memory, stored in the platform's
                                    // temp file cache with 120 as its lifetime argument, and the
                                    // view downloads it from the returned URL; the local copy is
                                    // deleted afterward.
                                    byte[] bytes = Files.readAllBytes(FileCommonUtils.getFileByPath(savePath + File.separator + fileName).toPath());
                                    TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                                    String url = tempFileCache.saveAsUrl(fileName, bytes, 120);
                                    getView().download(url);
                                    //读取后删除本地文件
                                    FileCommonUtils.getFileByPath(savePath + File.separator + fileName).delete();
                                } catch (Throwable e) {
                                    logger.monitorError("ebg#download#receipt#error" + e.getMessage(), e);
                                    getView().showErrorNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(String.format(ResManager.loadKDString("下载文件失败，文件从代理程序下载成功，转换为平台的下载链接失败，失败原因：%s。", "BankLoginProxyLeftTreePlugin_3", "ebg-receipt-formplugin", new Object[]{e.getMessage()}))));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached after all rows are processed; cancelling stops the platform from
                    // running its own download operation.
                    args.setCancel(true);
                    return;
                } catch (Throwable e) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("下载文件失败，失败原因：%s。", "BankLoginProxyLeftTreePlugin_1", "ebg-receipt-formplugin"), e.getMessage()));
                    args.setCancel(true);
                } finally {
                    EBContext.destroy();
                }
            }
        }
    }

    /**
     * Reads the limit from a system property, defaulting to "100"; a non-integer value throws
     * NumberFormatException, which the download catch reports.
     */
    private int getFileMaxLength() {
        String fileMaxSize = System.getProperty("receipt_file_download_max_size", "100");
        return Integer.parseInt(fileMaxSize);
    }

    /**
     * Compares canonical paths, so symbolic links and ".." are resolved before the prefix test. A
     * name that resolves to the folder itself returns false, as does any path outside it, e.g.
     * folder "/bak" with "/bak/../etc" gives "/etc".
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        Path base = new File(folder).getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Without these listeners, expanding a node would load no children and clicking a node would
     * not record the selection used by getData.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
    }

    @Override
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        super.beforeBuildTreeNode(e);
    }

    /**
     * Builds the root and its first level of folders before the view binds data. Each child's full
     * path is cached under its id so getTreeNodeById can rebuild it later. The root is hidden, so
     * the first-level folders appear as the top of the tree.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        //只可单选
        treeView.setMulti(false);
        //构建根节点
        TreeNode root = buildRootNode();
        //只打开第一层节点
        String parentPath = root.getText();
        // Root text is the configured root path, so the first listing starts from that folder.
        List<TreeNode> childNodes = this.loadChildNode(root.getId(), parentPath);
        for (TreeNode childNode : childNodes) {
            this.getView().getPageCache().put(childNode.getId(), childNode.getLongText()); // 保存每个节点的完整路径，点击时用
        }
        //添加第一层节点
        root.setChildren(childNodes);
        treeView.addNode(root);
        //展开节点
        if (childNodes.size() > 0) {
            treeView.expand(root.getId());
        }
        //隐藏左侧树根节点
        treeView.setRootVisible(false);
        treeView.setDraggable(false);
        treeView.setDroppable(false);
    }

    /**
     * 加载下一层节点
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // Loads deeper folders lazily: getTreeNodeById returns a node whose text is the cached
        // full path, so each child's long text is built from the complete parent path. An id with
        // no cached path yields null and nothing is added.
        String nodeId = (String) e.getNodeId();
        TreeNode node = getTreeNodeById(nodeId);
        if (node != null) {
            String parentPath = node.getText();
            List<TreeNode> childNodes = loadChildNode(nodeId, parentPath);
            //树
            TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);

            for(TreeNode  childNode : childNodes) {
                // Both directions are cached: id to full path, and full path to id.
                this.getView().getPageCache().put(childNode.getId(), childNode.getLongText());
                this.getView().getPageCache().put(childNode.getLongText(), childNode.getId());
            }
            treeView.addNodes(childNodes);
        }
    }

    /**
     * 节点点击事件
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only records the id; the list reads it on its next getData call.
        this.getView().getPageCache().put(SELECT_ID, (String) evt.getNodeId());
    }

    /**
     * 根据节点id获取节点
     * @param nodeId 节点id
     */
    public TreeNode getTreeNodeById(String nodeId) {
        // The root id always rebuilds the root node. Other ids are rebuilt from the cached path
        // with an empty parent id. Unknown ids or empty paths return null.
        if (Objects.equals(nodeId, ROOT_ID)) {
            return this.buildRootNode();
        }
        String value = this.getView().getPageCache().get(nodeId);
        if (StringUtils.isNotEmpty(value)) {
            return new TreeNode("", nodeId, value);
        }
        return null;
    }

    /**
     *构建根节点
     */
    public TreeNode buildRootNode() {
        // Attaches a single node with ROOT_ID under the list view's own root and replaces that
        // root's children. Each call also caches the root path under ROOT_ID.
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        TreeListView treeListView = (TreeListView) ((ListView) treeView.getView()).getTreeListView();
        TreeNode listRoot = treeListView.getRoot();
        TreeNode node = new TreeNode(listRoot.getId(), ROOT_ID, getRootPath());
        listRoot.setChildren(Lists.newArrayList(node));
        this.getView().getPageCache().put(ROOT_ID, getRootPath()); // 保存每个节点的完整路径，点击时用
        return node;
    }

    /**
     * 获取属性面板中配置的目录
     */
    public String getRootPath() {
        // A missing rootPath key falls back to "/", but a key that is present with a null value
        // returns null.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        String path = (String) paramMap.get(ROOT_PATH_KEY);
        if (!paramMap.containsKey(ROOT_PATH_KEY)) {
            return ROOT_PATH;
        }
        return path;
    }

    /**
     * Like getIp, getPort and getBankLoginID, returns an empty string when the form was opened
     * without the parameter.
     */
    public String getBankVersionID(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey(BANK_KEY)) {
            return "";
        }
        return (String) paramMap.get(BANK_KEY);
    }

    public String getIp(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("front_proxy_ip")) {
            return "";
        }
        return (String) paramMap.get("front_proxy_ip");
    }

    public String getPort(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("front_proxy_port")) {
            return "";
        }
        return (String) paramMap.get("front_proxy_port");
    }

    public String getBankLoginID() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey(BANK_LOGIN_KEY)) {
            return "";
        }
        return (String) paramMap.get(BANK_LOGIN_KEY);
    }

    /**
     * Child ids add the list index to the parent id, e.g. "01" gives "01_0" and "01_1", and "01_1"
     * gives "01_1_0". Long text joins the parent path and the name, e.g. "/" and "logs" give
     * "/logs", while "/logs" and "bank" give "/logs/bank". Each child starts with an empty
     * children list and queryTreeNodeChildren fills it later.
     */
    private List<TreeNode> loadChildNode(String parentId, String parentPath) {
        List<TreeNode> childNodes = new ArrayList<>(1);
        List<ReceiptFileInfo> paths = getPathByParentPath(parentPath);
        if (!paths.isEmpty()) {
            for (int i = 0; i < paths.size(); i++) {
                ReceiptFileInfo receiptFileInfo = paths.get(i);
                String path = receiptFileInfo.getFileName();
                String childId = parentId + "_" + i;
                TreeNode childNode = new TreeNode(parentId, childId, path);
                if (Objects.equals(parentPath, ROOT_PATH)) {
                    childNode.setLongText(ROOT_PATH + path);
                } else {
                    childNode.setLongText(parentPath + "/" + path);
                }
                childNode.setChildren(new ArrayList<>(1));
                childNodes.add(childNode);
            }
        }
        return childNodes;
    }

    /**
     * Asks the proxy for folders only ("path" file type) under parentPath. On any failure it shows
     * a notification and returns an empty list, so the tree simply shows no children; the context
     * is always destroyed.
     */
    public List<ReceiptFileInfo> getPathByParentPath(String parentPath){
        String bankLoginID = getBankLoginID();
        String bankVersionID = getBankVersionID();
        List<ReceiptFileInfo> paths = new ArrayList<>(1);
        try {
            EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID).bankVersionID(bankVersionID).
                    customID(RequestContext.get().getTenantId()).build();
            EBContext.setContext(ebContext);
            EBContext.initParameter();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "listByPath");
            jsonObject.put("path", parentPath);
            jsonObject.put("fileType", "path");
            ReceiptFileListResponseBody receiptFileListResponseBody = requestReceiptFileApi(jsonObject.toJSONString());
            List<ReceiptFileInfo> receiptFileInfos = receiptFileListResponseBody.getFiles();
            if (receiptFileInfos.size() > 0){
                for (ReceiptFileInfo receiptFileInfo : receiptFileInfos){
                    paths.add(receiptFileInfo);
                }
            }
        } catch (Throwable e) {
            logger.monitorError("getFileListByParentPath error" + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("查询文件列表失败，失败原因：%s。", "BankLoginProxyLeftTreePlugin_4", "ebg-receipt-formplugin"), e.getMessage()));
            return paths;
        } finally {
            EBContext.destroy();
        }
        return paths;
    }

    /**
     * The caller must already have set an EBContext, since this puts the proxy ip and port into
     * its running parameters and sets UTF-8 before the call. The response data is parsed as JSON;
     * code "001" throws a ReceiptException carrying the proxy's message, and any other code is
     * returned unchanged.
     */
    public ReceiptFileListResponseBody requestReceiptFileApi(String jsonStr){
        Map<String, String> runningParam 	= Maps.newHashMapWithExpectedSize(2);
        runningParam.put("front_proxy_ip", getIp());
        runningParam.put("front_proxy_port", getPort());
        EBContext.getContext().setRunningParams(runningParam);
        EBContext.getContext().setCharsetName("UTF-8");
        BankFrontProxyRequestImpl bankFrontProxyRequest = new BankFrontProxyRequestImpl();
        BankReceiptRequest request 	= BankReceiptRequest.builder().requestStr(jsonStr).build();
        BankReceiptResponseEB receiptResponseEB = bankFrontProxyRequest.doBiz(request);
        String response = (String)receiptResponseEB.getData();
        ReceiptFileListResponseBody receiptFileListResponseBody = JSONObject.parseObject(response, ReceiptFileListResponseBody.class);
        if (Objects.equals(receiptFileListResponseBody.getCode(), "001")){
            String message = receiptFileListResponseBody.getMessage();
            throw new ReceiptException(message);
        }
        return receiptFileListResponseBody;
    }

    /**
     * Unfiltered listing, passing null for both filter arguments.
     */
    public List<ReceiptFileInfo> getFileListByParentPath(String parentPath, Integer pageNo,Integer pageSize){
        return getFileListByParentPath(parentPath, pageNo, pageSize, null, null);
    }

    /**
     * Filtered listing, which delegates to the same method as the unfiltered one.
     */
    public List<ReceiptFileInfo> filterFileByTypeAndName(String parentPath, Integer pageNo, Integer pageSize, Integer filterType, String filterName){
        return getFileListByParentPath(parentPath, pageNo, pageSize, filterType, filterName);
    }

    /**
     * Lists files only ("file" file type). Paging is sent only when both pageNo and pageSize are
     * non-null, and filterName only when filterType is set and the name is non-empty.
     */
    public List<ReceiptFileInfo> getFileListByParentPath(String parentPath, Integer pageNo,Integer pageSize, Integer filterType, String filterName){
        String bankLoginID = getBankLoginID();
        String bankVersionID = getBankVersionID();
        List<ReceiptFileInfo> paths = new ArrayList<>(1);
        try {
            EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID).bankVersionID(bankVersionID).
                    customID(RequestContext.get().getTenantId()).build();
            EBContext.setContext(ebContext);
            EBContext.initParameter();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "listByPath");
            jsonObject.put("path", parentPath);
            jsonObject.put("fileType", "file");

            if (pageSize != null && pageNo != null){
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("pageNo", pageNo);
            }
            if (filterType != null){
                jsonObject.put("filterType", filterType);
                if (StringUtils.isNotEmpty(filterName)){
                    jsonObject.put("filterName", filterName);
                }
            }
            ReceiptFileListResponseBody receiptFileListResponseBody = requestReceiptFileApi(jsonObject.toJSONString());
            List<ReceiptFileInfo> receiptFileInfos = receiptFileListResponseBody.getFiles();
            // dataCount is written here, inside the request, so getData reads it right after this
            // returns.
            this.dataCount = receiptFileListResponseBody.getNum();
            // 按照修改时间排序，最新的在前
            receiptFileInfos = receiptFileInfos.stream().sorted(Comparator.comparing(ReceiptFileInfo::getEditTimeLong).reversed()).collect(Collectors.toList());
            if (receiptFileInfos.size() > 0){
                for (ReceiptFileInfo receiptFileInfo : receiptFileInfos){
                    paths.add(receiptFileInfo);
                }
            }
        } catch (Throwable e) {
            logger.monitorError("getFileListByParentPath error" + e.getMessage(), e);
            // Resetting to 0 makes the list report no rows after a failed listing instead of
            // keeping the previous total.
            this.dataCount = 0;
            getView().showErrorNotification(String.format(ResManager.loadKDString("查询文件列表失败，失败原因：%s。", "BankLoginProxyLeftTreePlugin_4", "ebg-receipt-formplugin"), e.getMessage()));
            return paths;
        } finally {
            EBContext.destroy();
        }
        return paths;

    }
}
