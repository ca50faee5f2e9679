/*
 * Lets a user browse a remote SFTP server as a tree of directories next to a paged list of the
 * files in the selected directory, and view a file's MD5 or download it. The tree loads lazily:
 * beforeBindData builds the first level and queryTreeNodeChildren adds deeper levels. Both store
 * each node id with its full remote path in the page cache, and treeNodeClick and the list's data
 * provider read those paths back. Connection settings, the root path and the bank ids come from
 * the form's custom parameters. Each listing, MD5 check or download opens its own SFTP session
 * inside an EBContext and closes it afterwards, while keyword filters captured in setFilter are
 * applied in memory before paging.
 */
package kd.ebg.receipt.formplugin.plugin.remote;

import com.google.common.collect.Lists;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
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
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileInfo;
import kd.ebg.receipt.formplugin.util.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 树型表单插件
 */
public class SftpLeftTreePlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    /**
     * Shared logger used for monitor errors during listing and download, and for logging local
     * file deletions.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SftpLeftTreePlugin.class);

    /**
     * Key of the tree control, looked up in registerListener, beforeBindData,
     * queryTreeNodeChildren and buildRootNode.
     */
    public static final String KEY_TREEVIEW = "treeview";
    /**
     * Id of the top tree node. getTreeNodeById rebuilds the root for this id instead of reading
     * the cache, and child ids grow from it, e.g. "01_0" and then "01_0_3".
     */
    public static final String ROOT_ID = "01";
    /**
     * Page cache key under which treeNodeClick stores the clicked node id for getData to read.
     */
    public static final String SELECT_ID = "selectNodeId";
    /**
     * Default root when no rootPath parameter is passed. It is also the parent value for which
     * child paths are joined without adding an extra slash.
     */
    public static final String ROOT_PATH = "/";
    /**
     * Custom parameter keys read from the form show parameter. A missing key yields "/" for the
     * root path and "" for the bank ids.
     */
    public static final String ROOT_PATH_KEY = "rootPath";
    public static final String BANK_KEY = "bankVersionID";
    public static final String BANK_LOGIN_KEY = "bankLoginID";
    /**
     * Entity queried in getCollection; the query result is the collection the file rows are
     * appended to.
     */
    public static final String RECEIPT_REMOTE_SFTP_FILE_KEY = "receipt_remote_sftp_file";
    /**
     * Operate key that selects the MD5 branch of beforeDoOperation.
     */
    public static final String VIEW_MD5_KEY = "view_md5";
    /**
     * File-name conditions kept by setFilter for the next getData call. Only the first one is
     * applied.
     */
    private LinkedList<QFilter> rowQFilter = new LinkedList<>();
    /**
     * Size of the filtered file list before paging. getCollection writes it and getData copies it
     * into the page cache so getRealCount can answer on a later request.
     */
    private int dataCount = 0;

    @Override
    public void setFilter(final SetFilterEvent e) {
        //获取关键字过滤参数
        List<QFilter> qFilters = e.getQFilters();
        // Cleared on every call, so a condition removed in the UI no longer narrows the next
        // listing.
        rowQFilter.clear();
        if (CollectionUtil.isNotEmpty(qFilters)) {
            for (QFilter qFilter : qFilters) {
                // Only conditions on file_name are kept. Conditions on enable or any other
                // property are dropped, because the rows come from an SFTP listing and are
                // filtered only by file name.
                if (!"enable".equalsIgnoreCase(qFilter.getProperty())) {
                    if ("file_name".equalsIgnoreCase(qFilter.getProperty())) {
                        rowQFilter.add(qFilter);
                    }
                }
            }
        }
    }

    /**
     * Replaces the list's data provider, so rows come from the selected SFTP directory instead of
     * a database query over the entity.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        IPageCache iPageCache = this.getPageCache();
        // Page cache key that carries the total count from a getData call to later getRealCount
        // calls.
        String dataCountCacheKey = "data_count";
        args.setListDataProvider(new ListDataProvider() {

            // Returns the total from the page cache. It therefore needs a count stored by getData
            // first, and the value is the filtered file count.
            public int getRealCount() {
                return Integer.parseInt(iPageCache.get(dataCountCacheKey));
            }

            // Converts the start offset into a 1-based page: start 40 with limit 20 gives page 3,
            // which getCollection turns back into skipping 40 entries.
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // 计算当前页码
                int currentPage = (start / limit) + 1;
                // 每页记录数
                int pageSize = limit;

                // The clicked node id maps to its full remote path in the page cache. When no path
                // is found for it, for example before any click, the root path is listed.
                String nodeId = iPageCache.get(SELECT_ID);
                String path = iPageCache.get(nodeId);
                if (StringUtils.isEmpty(path)) {
                    path = getRootPath();
                }
                // Lists, filters and pages the directory in memory. As a side effect it sets
                // dataCount, which the next lines depend on.
                DynamicObjectCollection dObjectCollection = getCollection(path, currentPage, pageSize);

                // 将数据集合和总记录数，设置到ListQueryResult对象，并返回给前端展示
                this.getQueryResult().setCollection(dObjectCollection);
                this.getQueryResult().setDataCount(SftpLeftTreePlugin.this.dataCount);
                // Stored as text so getRealCount can parse it back with Integer.parseInt.
                iPageCache.put(dataCountCacheKey, SftpLeftTreePlugin.this.dataCount + "");

                return dObjectCollection;
            }

            /**
             * 查询数据
             * @param path 路径地址
             * @param pageNo 当前页码
             * @param pageSize 每页记录数
             * @return
             */
            private DynamicObjectCollection getCollection(String path, int pageNo, int pageSize) {
                // 自定义字段名（组合成名称为，多个字段以逗号分隔）
                String selectFields = "name,number,file_path,file_name,enable,modifytime,file_size";

                // Queried with these fields and no filter. The rows for the current page are then
                // added to this collection with addNew.
                DynamicObjectCollection dCollection = QueryServiceHelper.query(RECEIPT_REMOTE_SFTP_FILE_KEY, selectFields,
                        null);

                // Opens a session and returns only the regular files directly under path, never
                // subdirectories. A listing failure yields the entries gathered so far plus an
                // error notification.
                List<ReceiptFileInfo> fileList = getFileListByParentPath(path);
                //重点筛选
                if (!rowQFilter.isEmpty()) {
                    // Only the first kept file_name condition is applied, and all matching is
                    // case-sensitive on the file name.
                    QFilter qFilter = rowQFilter.getFirst();
                    String cp = qFilter.getCP();
                    if (qFilter.getOriginValue() != null) {
                        if (qFilter.getOriginValue() instanceof String) {
                            String value = (String) qFilter.getOriginValue();
                            // For like, the LikeHint tells which sides had a wildcard: both sides
                            // gives contains, right only gives startsWith, left only gives
                            // endsWith. With value "abc" and only a right wildcard, "abc.pdf" is
                            // kept and "x_abc.pdf" is not. With a null hint or no wildcard on
                            // either side, the list is left as is.
                            if (Objects.equals(cp, "like")) {
                                //有左右->模糊处理,有左->结尾,有右->开头，无->等于处理
                                LikeHint hint = (LikeHint) qFilter.getQFilterHint();
                                if (hint != null) {
                                    if (hint.isAppendLeftPercent() && hint.isAppendRightPercent()) {
                                        fileList = fileList.stream().filter(o -> o.getFileName()
                                                .contains(value)).collect(Collectors.toList());
                                    }
                                    if (hint.isAppendRightPercent() && !hint.isAppendLeftPercent()) {
                                        fileList = fileList.stream().filter(o -> o.getFileName()
                                                .startsWith(value)).collect(Collectors.toList());
                                    }
                                    if (!hint.isAppendRightPercent() && hint.isAppendLeftPercent()) {
                                        fileList = fileList.stream().filter(o -> o.getFileName()
                                                .endsWith(value)).collect(Collectors.toList());
                                    }
                                }
                            }
                            // not like ignores the hint and keeps names that do not contain the
                            // value anywhere.
                            if (Objects.equals(cp, "not like")) {
                                fileList = fileList.stream().filter(o -> !o.getFileName()
                                        .contains(value)).collect(Collectors.toList());
                            }
                            // = and != compare the whole file name exactly, with case.
                            if (Objects.equals(cp, "=")) {
                                fileList = fileList.stream().filter(o -> o.getFileName()
                                        .equals(value)).collect(Collectors.toList());
                            }
                            if (Objects.equals(cp, "!=")) {
                                fileList = fileList.stream().filter(o -> !o.getFileName()
                                        .equals(value)).collect(Collectors.toList());
                            }
                        }
                        // A condition whose value is the empty marker keeps only entries whose
                        // file name is empty.
                        if (qFilter.getOriginValue() instanceof QEmptyValue) {
                            fileList = fileList.stream().filter(o -> StringUtils.isEmpty(o.getFileName()))
                                    .collect(Collectors.toList());
                        }
                    } else {
                        //处理文本框value值为空查询，查询控件会封装查询条件是!=关系，此处做对应处理
                        if (Objects.equals(cp, "is not null")) {
                            // When the text box is empty, the query control sends is not null with
                            // no value; this keeps every entry that has a non-empty name.
                            fileList = fileList.stream().filter(o -> StringUtils.isNotEmpty(o.getFileName()))
                                    .collect(Collectors.toList());
                        }
                    }
                }
                // Counted after filtering and before paging, so the pager reflects matching files:
                // 45 matches with 20 per page gives 3 pages.
                SftpLeftTreePlugin.this.dataCount = fileList.size();

                // In-memory paging: page 3 of size 20 skips 40 entries and keeps at most 20. A
                // page past the end yields no rows.
                fileList = fileList.stream().skip((pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList());

                for (ReceiptFileInfo receiptFileInfo : fileList) {
                    DynamicObject data = dCollection.addNew();
                    // file_path shows the parent directory, and "/" for files in the root.
                    data.set("file_path", receiptFileInfo.getParentPath());//所在路径
                    data.set("file_name", receiptFileInfo.getFileName());//文件名称
                    data.set("name", receiptFileInfo.getFileName());//基础字段
                    // number carries the full remote path and name carries the file name.
                    // beforeDoOperation reads these back from the selected rows through getNumber
                    // and getName.
                    data.set("number", receiptFileInfo.getPath());//文件所在路径全路径
                    // Size in KB, rounded up and stored as text by getFileListByParentPath.
                    data.set("file_size", receiptFileInfo.getSize());//单位KB
                    // modifytime stays unset when the remote mtime could not be parsed.
                    if (receiptFileInfo.getEditTime() != null) {
                        data.set("modifytime", receiptFileInfo.getEditTime());//创建（修改）时间
                    }
                    // Every listed row is marked enabled.
                    data.set("enable", "1");
                }
                return dCollection;
            }
        });
    }

    /**
     * 获取限制要处理的文件最大大小
     */
    private int getFileMaxLength() {
        // Download limit in MB from a system property, defaulting to 100. A non-numeric value
        // makes Integer.parseInt throw; in the download branch that is caught and reported as a
        // failed download.
        String fileMaxSize = System.getProperty("receipt_file_download_max_size", "100");
        return Integer.parseInt(fileMaxSize);
    }

    /**
     * Registers this plugin for lazy child queries and node clicks. Without this,
     * queryTreeNodeChildren and treeNodeClick would never run.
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

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds the first tree level before binding: the root node for the root path plus one
        // node per subdirectory. Each child's id-to-path pair is cached so later clicks and
        // expansions can find its path.
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(false); //设置单选
        TreeNode root = buildRootNode();

        // The root node's text is the root path itself, not a display name, so it can be listed
        // directly.
        String parentPath = root.getText();
        List<TreeNode> childNodes = loadChildNode(root.getId(), parentPath);
        for (TreeNode node : childNodes) {
            this.getView().getPageCache().put(node.getId(), node.getLongText()); // 保存节点id,path 对应关系
        }
        root.setChildren(childNodes);
        treeView.addNode(root);
        // 展开子节点
        if (childNodes.size() > 0) {
            // The root is expanded so its children are visible while the root itself is hidden
            // below. It is expanded only when it has children.
            treeView.expand(root.getId());// 这里比较奇怪,需要根节点不可见
        }
        treeView.setRootVisible(false); //隐藏根节点
        treeView.setDraggable(false); //禁止拖动节点
        treeView.setDroppable(false); //禁止节点之间拖动

    }

    /**
     * Loads the children of an expanded node. Its path comes from getTreeNodeById, its
     * subdirectories are listed over SFTP, and each child's id and path are cached before the
     * nodes are added. An id with no cached path is ignored.
     */
    @Override
    // 手工实现树的懒加载。处理动态加载树的子节点。
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // 使用父节点id，加载子节点
        String nodeId = (String) evt.getNodeId();

        TreeNode node = getTreeNodeById(nodeId);
        if (node != null) {
            // Nodes rebuilt by getTreeNodeById carry the full path as their text, which is why the
            // text can serve as the parent path.
            String parentPath = node.getText();
            List<TreeNode> childNodes = loadChildNode(nodeId, parentPath);
            TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
            for (TreeNode childNode : childNodes) {
                this.getView().getPageCache().put(childNode.getId(), childNode.getLongText()); // 保存节点id,path 对应关系
            }
            treeView.addNodes(childNodes);
        }
    }

    /**
     * 按钮操作事件监听， beforDoOperation事件和afterdoOperation事件（ IDataEntityBillPlugin插件接口类型）
     * 在服务端运行，可以通过setcancel来控制需不需要执行点击按钮的逻辑与后续的事件。
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles three operate keys. view_md5 and download act on the selected list rows and then
        // cancel the operation so the platform does nothing further. search only refreshes the
        // list, so getData runs again with the current filter.
        super.beforeDoOperation(args);
        //获取用户点击的操作项
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (VIEW_MD5_KEY.equals(operateKey)) {
            //MD5查看处理
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

            // With no selected row the branch does nothing and the operation is not cancelled.
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                StringBuilder message = new StringBuilder();//提示信息
                ChannelSftp sftp = null;//sftp连接

                String savePath = null;//本地目录
                try {
                    String bankLoginID = this.getBankLoginID();
                    String bankVersionID = this.getBankVersionID();

                    // TODO Notice EBContext should be put in every action to distinguish different bank loginID
                    EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID)
                            .bankVersionID(bankVersionID)
                            .customID(RequestContext.get().getTenantId()).build();

                    // The context is set before connecting and destroyed in finally, so each
                    // request carries its own bank login id, version id and tenant.
                    EBContext.setContext(ebContext);

                    String filePath = "";
                    // Local working directory for downloaded copies, derived from the bank version
                    // id. Every regular file in it is deleted in finally once the MD5 pass ends.
                    savePath = FileStorageUtil.getFileBatchBakPathByTransDate(bankVersionID, "sftp");
                    for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                        String fileName = selectedRow.getName();//文件名称
                        String path = selectedRow.getNumber();//文件全路径
                        File file = FileCommonUtils.getFileByPath(path);
                        String parentPath = file.getParent();//获取文件所在的父路径

                        //建立连接
                        ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
                        // The previous row's session is closed before a new one opens, so one
                        // session is open at a time. The last one is closed in finally.
                        SFTPUtils.getInstance().close(sftp);
                        sftp = receiptDownloadConnectMonitorUtils.connect(this.getIp(), Integer.parseInt(this.getPort()), this.getUser(), this.getCipher(), this.getCertPath());

                        //获取本地文件 --不在加密下载，直接在指定路径下存放，后续获取完自动删除。
                        File receiptFile = getLocalFile(savePath, fileName);
                        // An existing local copy is deleted first. If that deletion fails, no new
                        // download happens and the existing local file is hashed instead.
                        boolean isDelete = true;
                        if (receiptFile.exists()) {
                            isDelete = receiptFile.delete();
                        }
                        if (isDelete) {
                            SFTPUtils.getInstance().downloadSingleFile(parentPath, fileName,
                                    savePath, sftp);
                        }

                        try (FileInputStream fileInputStream = new FileInputStream(FileCommonUtils
                                .getFileByPath(savePath + File.separator + fileName))) {
                            // Hex MD5 of the downloaded bytes. With several rows, each "MD5:"
                            // value is appended to the same message in row order.
                            String MD5 = DigestUtils.md5Hex(fileInputStream);
                            message.append("MD5:").append(MD5);

                            // Only the last row's path is kept; it is passed to showMessage
                            // together with the collected text.
                            filePath = path;

                        }
                        //删除本地文件
                        FileCommonUtils.getFileByPath(savePath + File.separator + fileName).delete();
                    }

                    //页面提示信息
                    this.getView().showMessage(message.toString(), filePath, MessageTypes.Default);
                    // Cancelling stops the platform from running the operation after the message
                    // is shown.
                    args.setCancel(true);
                } catch (Throwable e) {
                    // Any failure is reported with its message and the operation is cancelled.
                    // This includes connection errors, a non-numeric port and a rejected file
                    // name.
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取MD5值失败，失败原因：%s。",
                            "SftpLeftTreePlugin_0", "ebg-receipt-formplugin", new Object[0]), e.getMessage()));
                    args.setCancel(true);
                } finally {
                    //销毁
                    EBContext.destroy();
                    SFTPUtils.getInstance().close(sftp);
                    //删除原本路径下全部未删除的文件
                    if (savePath != null) {
                        File file = FileCommonUtils.getFileByPath(savePath);
                        // Deletes every regular file left in savePath, including copies from a row
                        // that failed part way. Subdirectories are left alone.
                        for (File receiptFile : file.listFiles()) {
                            if (receiptFile.isFile()) {
                                boolean isDelete = receiptFile.delete();//删除本地文件
                                logger.info("文件是否删除：{}-{}", new Object[]{receiptFile.getName(), isDelete});
                            }
                        }
                    }
                }
            }
        }

        // Refreshing reloads rows through the custom provider, which applies the conditions
        // collected by setFilter.
        if ("search".equals(operateKey)) {
            IListView iListView = (IListView) this.getView();
            iListView.refresh();
        }

        // Each selected file is checked against the size limit, downloaded to savePath, saved to
        // the temporary file cache as a URL and offered for download. Its local copy is then
        // deleted.
        if ("download".equals(operateKey)) { //多选或者单选下载sftp文件
            //下载操作
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                ChannelSftp sftp = null;//sftp连接

                String savePath = null;//本地目录
                try {
                    String bankLoginID = this.getBankLoginID();
                    String bankVersionID = this.getBankVersionID();

                    // TODO Notice EBContext should be put in every action to distinguish different bank loginID
                    EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID)
                            .bankVersionID(bankVersionID)
                            .customID(RequestContext.get().getTenantId()).build();

                    EBContext.setContext(ebContext);
                    savePath = FileStorageUtil.getFileBatchBakPathByTransDate(bankVersionID, "sftp");
                    for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                        String fileName = selectedRow.getName();//文件名称
                        String path = selectedRow.getNumber();//文件全路径
                        File file = FileCommonUtils.getFileByPath(path);
                        String parentPath = file.getParent();//获取文件所在的父路径

                        //建立连接
                        ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
                        SFTPUtils.getInstance().close(sftp);
                        sftp = receiptDownloadConnectMonitorUtils.connect(this.getIp(), Integer.parseInt(this.getPort()), this.getUser(), this.getCipher(), this.getCertPath());

                        // The size is read from the remote attributes before transferring, so a
                        // file over the limit is never downloaded.
                        SftpATTRS sftpStat = sftp.stat(path);
                        long size = sftpStat.getSize(); //文件的大小

                        //单位KB
                        long fileSize;
                        // Bytes to KB, rounded up: 2049 bytes is 2 remainder 1, giving 3 KB;
                        // exactly 2048 gives 2; 1 to 1024 bytes give 1; 0 bytes gives 0.
                        if (size > 1024) {
                            long remainder = size % 1024;
                            if (remainder > 0) {
                                fileSize = size / 1024 + 1;
                            } else {
                                fileSize = size / 1024;
                            }
                        } else if (size == 0) {
                            fileSize = 0;
                        } else {
                            fileSize = 1;
                        }

                        //控制下载的文件大小
                        if (fileSize > 1024 * getFileMaxLength()) { //单位为M
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前文件大于100M,不支持在线下载，请到%s服务器对应目录下查看。",
                                    "SftpLeftTreePlugin_2", "ebg-receipt-formplugin", new Object[0]), this.getIp()));
                            args.setCancel(true);
                            return;
                        }

                        //获取本地文件 --不在加密下载，直接在指定路径下存放，后续获取完自动删除。
                        File receiptFile = getLocalFile(savePath, fileName);
                        boolean isDelete = true;
                        if (receiptFile.exists()) {
                            isDelete = receiptFile.delete();
                        }
                        if (isDelete) {
                            SFTPUtils.getInstance().downloadSingleFile(parentPath, fileName,
                                    savePath, sftp);
                        }

                        try {
                            // The whole file is read into memory; the size check above bounds how
                            // large it can be.
                            byte[] bytes = Files.readAllBytes(FileCommonUtils
                                    .getFileByPath(savePath + File.separator + fileName).toPath());

                            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
                            // The bytes go into the platform's temporary file cache, and the
                            // resulting URL is handed to the view's download call.
                            String url = tfc.saveAsUrl(fileName, bytes, 120);

                            // 打开下载弹框
                            this.getView().download(url);
                        } catch (Throwable e) {
                            // Reached only after the SFTP transfer succeeded. The error is logged
                            // to the monitor and reported with its own message, and processing of
                            // the remaining rows stops.
                            logger.monitorError("ebg#download#receipt#error" + e.getMessage(), e);
                            this.getView().showErrorNotification(kd.ebg.egf.common.utils.string.StringUtils.norm(String.format(ResManager.loadKDString("下载文件失败，文件从sftp下载成功，转换为平台的下载链接失败，失败原因：%s。",
                                    "SftpLeftTreePlugin_3",
                                    "ebg-receipt-formplugin",
                                    new Object[0]), e.getMessage())));
                            args.setCancel(true);
                            return;
                        }
                        // The local copy is deleted once its bytes are in the temporary cache.
                        FileCommonUtils.getFileByPath(savePath + File.separator + fileName).delete();
                    }
                    // 结束，不再继续执行后面的操作。
                    args.setCancel(true);
                } catch (Throwable e) {
                    this.getView()
                            .showErrorNotification(String.format(ResManager.loadKDString("下载文件失败，失败原因：%s。",
                                    "SftpLeftTreePlugin_1", "ebg-receipt-formplugin", new Object[0]), e.getMessage()));
                    // Failures before the URL step, such as connecting, stat or a rejected file
                    // name, land here and cancel the operation.
                    args.setCancel(true);
                } finally {
                    // Runs on every exit, including the early returns above.
                    EBContext.destroy();
                    SFTPUtils.getInstance().close(sftp);
                }
            }
        }
    }

    /**
     * 获取本地目录下的文件，文件必须位于本地目录内
     */
    private File getLocalFile(String savePath, String fileName) throws IOException {
        // Both paths are canonicalised, which resolves ".." and symbolic links. The target must
        // lie strictly inside savePath: "a.pdf" passes, while "../a.pdf", or a name that resolves
        // to savePath itself, throws IOException.
        File base = FileCommonUtils.getFileByPath(savePath).getCanonicalFile();
        File target = FileCommonUtils.getFileByPath(savePath + File.separator + fileName).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Remembers the clicked node id; getData uses it to look up the path to list.
        this.getView().getPageCache().put(SELECT_ID, (String) evt.getNodeId());
    }

    /**
     * 根据父节点ID,获取父节点入库路径。
     *
     * @param nodeId
     * @return
     */
    public TreeNode getTreeNodeById(String nodeId) {
        // The root id rebuilds the root node, which re-caches the root path. Any other id is
        // looked up in the page cache and returned as a node with an empty parent id and the
        // cached full path as its text. An unknown id returns null.
        if (Objects.equals(nodeId, ROOT_ID)) {
            return buildRootNode();
        }

        String value = this.getView().getPageCache().get(nodeId);
        if (StringUtils.isNotEmpty(value)) {
            return new TreeNode("", nodeId, value);
        }
        return null;
    }

    /**
     * 构建 根节点
     */
    public TreeNode buildRootNode() {
        // Creates a node with id ROOT_ID and the root path as its text under the list view's own
        // root, replacing that root's children. It also caches ROOT_ID against the root path.
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        TreeListView listView = (TreeListView) ((ListView) treeView.getView()).getTreeListView();
        TreeNode listRoot = listView.getRoot();
        TreeNode node = new TreeNode(listRoot.getId(), ROOT_ID, getRootPath());
        listRoot.setChildren(Lists.newArrayList(node));
        this.getView().getPageCache().put(ROOT_ID, getRootPath()); // 保存节点id,path 对应关系
        return node;
    }

    // 获取根目录
    public String getRootPath() {
        // Root path from the rootPath custom parameter, or "/" when the key is absent. A key that
        // is present with a null value returns null.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        String path = (String) paramMap.get(ROOT_PATH_KEY);
        if (!paramMap.containsKey(ROOT_PATH_KEY)) {
            path = ROOT_PATH;// Linux
        }
        return path;
    }

    // 获取银行接入向导ID信息
    public String getBankVersionID() {
        // Bank version id, or "" when absent. It goes into each EBContext and chooses the local
        // save directory.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey(BANK_KEY)) {
            return "";
        }
        return (String) paramMap.get(BANK_KEY);
    }

    // 获取银行账号信息
    public String getBankLoginID() {
        // Bank login id, or "" when absent; it is used only to build the EBContext.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey(BANK_LOGIN_KEY)) {
            return "";
        }
        return (String) paramMap.get(BANK_LOGIN_KEY);
    }

    /**
     * The connection getters below share one pattern: each reads one custom parameter and returns
     * "" when the key is missing.
     */
    public String getIp() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("bank_ftp_ip")) {
            return "";
        }
        return (String) paramMap.get("bank_ftp_ip");
    }

    /**
     * The port is returned as text. Callers pass it to Integer.parseInt, so "" or a non-number
     * throws inside their try blocks and is reported as an error.
     */
    public String getPort() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("bank_ftp_port")) {
            return "";
        }
        return (String) paramMap.get("bank_ftp_port");
    }

    public String getUser() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("ftp_user_name")) {
            return "";
        }
        return (String) paramMap.get("ftp_user_name");
    }

    /**
     * The stored value is decrypted with AESUtil before it is passed to connect. A missing key
     * returns "" without decrypting.
     */
    public String getCipher() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("ftp_cert_password")) {
            return "";
        }
        String encryptedCipher = (String) paramMap.get("ftp_cert_password");
        return AESUtil.unencryptedDesEncrypt(encryptedCipher, null);
    }

    /**
     * Certificate path passed to connect together with the decrypted password.
     */
    public String getCertPath() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        if (!paramMap.containsKey("ftp_cert_path")) {
            return "";
        }
        return (String) paramMap.get("ftp_cert_path");
    }

    // 查询子节点
    private List<TreeNode> loadChildNode(String parentId, String parentPath) {
        // Builds one expandable node per subdirectory of parentPath. Ids are parentId plus "_"
        // plus the listing index, so the third child of "01" is "01_2"; prefixing the parent id
        // keeps ids distinct across levels.
        List<TreeNode> childNodes = new ArrayList<>(1);

        List<ReceiptFileInfo> paths = this.getPathByParentPath(parentPath);
        if (!paths.isEmpty()) {
            for (int i = 0; i < paths.size(); i++) {
                ReceiptFileInfo receiptFileInfo = paths.get(i);
                String path = receiptFileInfo.getFileName();//子节点name描述信息，文件名称

                // 节点 id 需要唯一。
                String id = parentId + "_" + i;
                // 节点数据 path
                TreeNode node = new TreeNode(parentId, id, path);
                // 数据节点包含子节点
                if (Objects.equals(parentPath, ROOT_PATH)) {
                    // The long text holds the full path that is cached per node id: parent "/"
                    // with "inbox" gives "/inbox", and parent "/inbox" with "bank" gives
                    // "/inbox/bank".
                    node.setLongText(ROOT_PATH + path);
                } else {
                    node.setLongText(parentPath + "/" + path);
                }
                // 有子节点  [] , 无子节点 null
                node.setChildren(new ArrayList<>());
                childNodes.add(node);
            }
        }
        return childNodes;

    }

    /**
     * 获取ftp下，指定目录的下的子级目录
     *
     * @param parentPath 指定父级目录(路径)
     * @return
     */
    public List<ReceiptFileInfo> getPathByParentPath(String parentPath) {
        // Lists parentPath over a fresh SFTP session and keeps only the directories, skipping "."
        // and "..". On any failure it logs, shows an error notification and returns the
        // directories found so far. The session and context are released in finally in every case.
        String bankLoginID = this.getBankLoginID();
        String bankVersionID = this.getBankVersionID();

        List<ReceiptFileInfo> paths = new ArrayList<>(1);
        ChannelSftp sftp = null;
        try {
            EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID)
                    .bankVersionID(bankVersionID)
                    .customID(RequestContext.get().getTenantId()).build();

            EBContext.setContext(ebContext);
            //建立连接
            ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
            sftp = receiptDownloadConnectMonitorUtils.connect(this.getIp(), Integer.parseInt(this.getPort()), this.getUser(), this.getCipher(), this.getCertPath());

            Vector vector = SFTPUtils.getInstance().listFiles(parentPath, sftp);//列表获取文件
            if (Objects.nonNull(vector) && vector.size() > 0) {
                for (Object o : vector) {
                    ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) o;
                    String filename = file.getFilename();
                    if (!filename.equalsIgnoreCase(".") && !filename.equalsIgnoreCase("..")) {
                        // For the root, the prefix becomes empty so joined paths read "/name"
                        // instead of "//name". The reassignment keeps it empty for the rest of the
                        // loop.
                        if (Objects.equals(parentPath, ROOT_PATH)) {
                            parentPath = "";
                        }
                        try {
                            // An entry counts as a directory when cd into it succeeds. When cd
                            // fails, the entry is treated as a file and left out of the tree.
                            sftp.cd(parentPath + "/" + filename);//切换目录，没有切换成功则为文件，则无法正常切换目录
                            ReceiptFileInfo receiptFileInfo = ReceiptFileInfo.builder().
                                    fileName(filename).path(parentPath + "/" + filename)
                                    .editTime(getSftpModifyTime(file))
                                    .isPath().build();
                            paths.add(receiptFileInfo);
                        } catch (Exception e) {
                            // 切换失败说明是文件，不作为目录节点
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.monitorError("getFileListByParentPath error" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("查询文件列表失败，失败原因：%s。",
                    "SftpLeftTreePlugin_4", "ebg-receipt-formplugin", new Object[0]), e.getMessage()));
            return paths;
        } finally {
            SFTPUtils.getInstance().close(sftp);
            EBContext.destroy();
        }
        return paths;

    }

    /**
     * 获取sftp指定目录下的文件信息
     *
     * @param parentPath 指定父级目录(路径)
     * @return 子集中存放地都是文件，不是文件夹
     */
    public List<ReceiptFileInfo> getFileListByParentPath(String parentPath) {
        // Uses the same listing and cd test as getPathByParentPath but keeps the entries where cd
        // fails, that is, files, with their KB size, modify time and parent path. Failures are
        // handled the same way: what was collected before the error is returned.
        String bankLoginID = this.getBankLoginID();
        String bankVersionID = this.getBankVersionID();

        List<ReceiptFileInfo> paths = new ArrayList<>(1);
        ChannelSftp sftp = null;
        try {
            EBContext ebContext = EBContext.builder().bankLoginID(bankLoginID)
                    .bankVersionID(bankVersionID)
                    .customID(RequestContext.get().getTenantId()).build();

            EBContext.setContext(ebContext);
            //建立连接
            ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
            sftp = receiptDownloadConnectMonitorUtils.connect(this.getIp(), Integer.parseInt(this.getPort()), this.getUser(), this.getCipher(), this.getCertPath());

            Vector vector = SFTPUtils.getInstance().listFiles(parentPath, sftp);//列表获取文件
            if (Objects.nonNull(vector) && vector.size() > 0) {
                for (Object o : vector) {
                    ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) o;
                    String filename = file.getFilename();
                    if (!filename.equalsIgnoreCase(".") && !filename.equalsIgnoreCase("..")) {
                        if (Objects.equals(parentPath, ROOT_PATH)) {
                            parentPath = "";
                        }
                        try {
                            sftp.cd(parentPath + "/" + filename);//切换目录，没有切换成功则为文件，则无法正常切换目录
                        } catch (Exception e) {
                            // Rounded up to whole KB as in the download branch: 1500 bytes leaves
                            // remainder 476, so 2 KB.
                            long size = file.getAttrs().getSize(); // 大小
                            //单位KB
                            long fileSize;
                            if (size > 1024) {
                                long remainder = size % 1024;
                                if (remainder > 0) {
                                    fileSize = size / 1024 + 1;
                                } else {
                                    fileSize = size / 1024;
                                }
                            } else if (size == 0) {
                                fileSize = 0;
                            } else {
                                fileSize = 1;
                            }
                            // parentPath was emptied for the root, so the stored parent is set
                            // back to "/" for display in file_path.
                            ReceiptFileInfo receiptFileInfo = ReceiptFileInfo.builder().
                                    fileName(filename).path(parentPath + "/" + filename).
                                    parentPath(StringUtils.isEmpty(parentPath) ? ROOT_PATH : parentPath).
                                    editTime(getSftpModifyTime(file))
                                    .size(Long.toString(fileSize))
                                    .isFile().build();
                            paths.add(receiptFileInfo);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.monitorError("getFileListByParentPath error" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("查询文件列表失败，失败原因：%s。",
                    "SftpLeftTreePlugin_4", "ebg-receipt-formplugin", new Object[0]), e.getMessage()));
            return paths;
        } finally {
            SFTPUtils.getInstance().close(sftp);
            EBContext.destroy();
        }
        return paths;
    }

    /**
     * 获取mtime的情况
     *
     * @param sftpInfo
     * @return
     */
    private Date getSftpModifyTime(ChannelSftp.LsEntry sftpInfo) {
        // The English locale makes the day and month names in the mtime text parse regardless of
        // the JVM's default locale. A parse failure is logged and returns null, and getCollection
        // then leaves modifytime empty.
        SimpleDateFormat mtimeFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
        Date modifyTime = null;
        try {
            String mtimeString = sftpInfo.getAttrs().getMtimeString();
            modifyTime = mtimeFormat.parse(mtimeString);
        } catch (ParseException e) {
            logger.info("获取sftp目录下的" + sftpInfo.getFilename() + "文件修改日期失败。");
            return null;
        }
        return modifyTime;
    }
}
