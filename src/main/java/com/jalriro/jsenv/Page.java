/*
 * Keeps a table of page and modal classes in public static fields, and the two navigators a
 * Jalriro instance can show. Each instance builds an OldNavigator and a NewNavigator up front,
 * shows the old one, and records which is current in currentNavType. getNavigator() reads that
 * field, and loadNavigator() changes it and then shows the chosen navigator. Callers should go
 * through getNavigator() rather than a field, since both public navigator fields stay set
 * whichever one is current.
 */
package com.jalriro.jsenv;

import com.jalriro.Jalriro;
import com.jalriro.modal.FormModal;
import com.jalriro.navigator.BaseNavigator;
import com.jalriro.navigator.NewNavigator;
import com.jalriro.navigator.OldNavigator;
import com.jalriro.page.AboutPage;
import com.jalriro.page.AnnotatePage;
import com.jalriro.page.AssetPage;
import com.jalriro.page.BoxAssignPage;
import com.jalriro.page.BoxListPage;
import com.jalriro.page.BoxNamePickerPage;
import com.jalriro.page.BrowserPage;
import com.jalriro.page.CameraPage;
import com.jalriro.page.CheckListPage;
import com.jalriro.page.CheckableStringListPage;
import com.jalriro.page.ClaimPage;
import com.jalriro.page.ClaimPictureNotePage;
import com.jalriro.page.ConfirmPage;
import com.jalriro.page.ContentPicker;
import com.jalriro.page.DiskUtilitySimpleTablePage;
import com.jalriro.page.DocumentListPage;
import com.jalriro.page.DocumentsSimpleTablePage;
import com.jalriro.page.DrawerInterstitialPage;
import com.jalriro.page.DryingListPage;
import com.jalriro.page.EndOfLifePage;
import com.jalriro.page.EntitySearchPage;
import com.jalriro.page.FnolBootstrapPage;
import com.jalriro.page.FnolItemListPage;
import com.jalriro.page.FnolReviewPage;
import com.jalriro.page.FnolSubmitPage;
import com.jalriro.page.FormDocumentPreviewPage;
import com.jalriro.page.FormPage;
import com.jalriro.page.GalleryOverviewPage;
import com.jalriro.page.GalleryPage;
import com.jalriro.page.GreatHallPage;
import com.jalriro.page.HermesPreview;
import com.jalriro.page.InboxPage;
import com.jalriro.page.JSRecoveryModePage;
import com.jalriro.page.JobStatusHistoryPage;
import com.jalriro.page.LicensesPage;
import com.jalriro.page.LockoutView;
import com.jalriro.page.LoginPage;
import com.jalriro.page.MainPage;
import com.jalriro.page.NetworkDiagnosticsPage;
import com.jalriro.page.PaginatedInboxPage;
import com.jalriro.page.PictureCropPage;
import com.jalriro.page.PictureDocumentPage;
import com.jalriro.page.PreviewExportPage;
import com.jalriro.page.ReorderPage;
import com.jalriro.page.RolePickerPage;
import com.jalriro.page.RoomPage;
import com.jalriro.page.SearchPage;
import com.jalriro.page.SettingsSimpleTablePage;
import com.jalriro.page.SignatureCapturePage;
import com.jalriro.page.SignupPage;
import com.jalriro.page.SimpleListPage;
import com.jalriro.page.SimpleTablePage;
import com.jalriro.page.SingleInputPage;
import com.jalriro.page.SketchEditorPage;
import com.jalriro.page.StructuresPage;
import com.jalriro.page.TapsPage;
import com.jalriro.page.TileListPage;
import com.jalriro.page.TypeaheadPage;
import com.jalriro.page.VaultListPage;
import com.jalriro.page.VideoCapturePage;
import com.jalriro.page.VideoPlayerPage;
import com.jalriro.page.vdom.VirtualDomPage;

/**
 * The static fields are shared by every Page instance and set when the class initializes. None is
 * final, so any code can swap an entry for another class at runtime, and later reads see the new
 * value.
 */
public class Page {
    /**
     * Each field holds a Class object, not an instance. Class<?> accepts any type, including
     * FormModal and LockoutView from this table.
     */
    public static Class<?> Annotate = AnnotatePage.class;
    public static Class<?> BoxAssign = BoxAssignPage.class;
    public static Class<?> BoxList = BoxListPage.class;
    public static Class<?> BoxNamePicker = BoxNamePickerPage.class;
    public static Class<?> Browser = BrowserPage.class;
    public static Class<?> Camera = CameraPage.class;
    public static Class<?> CheckableStringList = CheckableStringListPage.class;
    public static Class<?> CheckList = CheckListPage.class;
    public static Class<?> ClaimPictureNote = ClaimPictureNotePage.class;
    public static Class<?> Confirm = ConfirmPage.class;
    public static Class<?> DocumentList = DocumentListPage.class;
    /**
     * The field has the same name as the class it holds. Because .class needs a type,
     * ContentPicker.class resolves to the imported class, not to this field; the same holds for
     * the HermesPreview and JSRecoveryModePage fields below.
     */
    public static Class<?> ContentPicker = ContentPicker.class;
    public static Class<?> EntitySearch = EntitySearchPage.class;
    public static Class<?> Form = FormPage.class;
    public static Class<?> FormDocumentPreview = FormDocumentPreviewPage.class;
    public static Class<?> ModalForm = FormModal.class;
    public static Class<?> Gallery = GalleryPage.class;
    public static Class<?> GalleryOverview = GalleryOverviewPage.class;
    public static Class<?> GreatHall = GreatHallPage.class;
    public static Class<?> JobStatusHistory = JobStatusHistoryPage.class;
    public static Class<?> Licenses = LicensesPage.class;
    public static Class<?> Login = LoginPage.class;
    public static Class<?> NetworkDiagnostics = NetworkDiagnosticsPage.class;
    public static Class<?> PaginatedInbox = PaginatedInboxPage.class;
    public static Class<?> PictureCrop = PictureCropPage.class;
    public static Class<?> PictureDocument = PictureDocumentPage.class;
    public static Class<?> SketchEditor = SketchEditorPage.class;
    public static Class<?> PreviewExport = PreviewExportPage.class;
    public static Class<?> Search = SearchPage.class;
    /**
     * The field name differs from the class name here, so look entries up by field name as
     * written.
     */
    public static Class<?> SettingsAbout = AboutPage.class;
    public static Class<?> SignatureCapture = SignatureCapturePage.class;
    public static Class<?> Signup = SignupPage.class;
    public static Class<?> SingleInput = SingleInputPage.class;
    public static Class<?> Structures = StructuresPage.class;
    public static Class<?> Taps = TapsPage.class;
    public static Class<?> Typeahead = TypeaheadPage.class;
    public static Class<?> VaultList = VaultListPage.class;
    public static Class<?> VideoCapture = VideoCapturePage.class;
    public static Class<?> VideoPlayer = VideoPlayerPage.class;
    public static Class<?> Reorder = ReorderPage.class;
    public static Class<?> RolePicker = RolePickerPage.class;
    public static Class<?> Main = MainPage.class;
    public static Class<?> Inbox = InboxPage.class;
    public static Class<?> Claim = ClaimPage.class;
    public static Class<?> Room = RoomPage.class;
    public static Class<?> Asset = AssetPage.class;
    /**
     * Capitalized differently from FnolItemList and the other Fnol fields, so callers must use
     * this exact case.
     */
    public static Class<?> FNOLBootstrap = FnolBootstrapPage.class;
    public static Class<?> FnolItemList = FnolItemListPage.class;
    public static Class<?> FnolReview = FnolReviewPage.class;
    public static Class<?> FnolSubmit = FnolSubmitPage.class;
    public static Class<?> DrawerInterstitial = DrawerInterstitialPage.class;

    public static Class<?> DryingList = DryingListPage.class;

    public static Class<?> SimpleList = SimpleListPage.class;
    public static Class<?> TileList = TileListPage.class;

    public static Class<?> Lockout = LockoutView.class;
    public static Class<?> EndOfLife = EndOfLifePage.class;
    public static Class<?> SettingsSimpleTable = SettingsSimpleTablePage.class;
    public static Class<?> DiskUtilitySimpleTable = DiskUtilitySimpleTablePage.class;
    public static Class<?> HermesPreview = HermesPreview.class;
    public static Class<?> SimpleTable = SimpleTablePage.class;
    public static Class<?> DocumentsSimpleTable = DocumentsSimpleTablePage.class;
    public static Class<?> JSRecoveryModePage = JSRecoveryModePage.class;

    public static Class<?> VirtualDom = VirtualDomPage.class;

    /**
     * Shares its name with the NewNavigator class. In the constructor, new NewNavigator(...) still
     * means the class, because new needs a type.
     */
    public BaseNavigator NewNavigator;
    /**
     * Holds the OldNavigator instance. getNavigator() returns it for any currentNavType other than
     * NewNavigator.
     */
    public BaseNavigator navigator;
    /**
     * Starts at OldNavigator, and only loadNavigator() changes it afterwards.
     */
    private NavigatorType currentNavType;

    /**
     * Both navigators are built eagerly from the same Jalriro, so a later switch constructs
     * nothing. Only the old one is shown here.
     */
    public Page(Jalriro jalriro) {
        this.NewNavigator = new NewNavigator(jalriro);
        this.navigator = new OldNavigator(jalriro);
        navigator.show();
        this.currentNavType = NavigatorType.OldNavigator;
    }

    /**
     * After construction or loadNavigator(OldNavigator) this returns navigator; after
     * loadNavigator(NewNavigator) it returns the NewNavigator field.
     */
    public BaseNavigator getNavigator() {
        if (currentNavType == NavigatorType.NewNavigator) {
            return NewNavigator;
        } else {
            return navigator;
        }
    }

    /**
     * Package-private, so only code in this package can switch. The type is set before show()
     * runs, so getNavigator() already returns the chosen navigator then. The other navigator is
     * left untouched, and passing the already-current type calls show() on it again. A null type
     * takes the else branch.
     */
    void loadNavigator(NavigatorType type) {
        if (type == NavigatorType.NewNavigator) {
            currentNavType = NavigatorType.NewNavigator;
            NewNavigator.show();
        } else {
            currentNavType = NavigatorType.OldNavigator;
            navigator.show();
        }
    }

    /**
     * Only NewNavigator is tested for, so every other value, including null, is handled as the old
     * navigator.
     */
    enum NavigatorType {
        OldNavigator,
        NewNavigator
    }

}
