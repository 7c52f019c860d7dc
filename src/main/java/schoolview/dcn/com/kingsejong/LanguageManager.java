/*
 * Supplies one user-facing message, in one of six languages, for a numeric message constant,
 * through a single shared LanguageManager. Callers pick the language once with setLanguage, which
 * turns a three-letter code into a column index held in static fields. They then ask getString for
 * a constant such as nOk. getString selects the matching message array and reads the entry at that
 * index. Because the language fields are static, a change made through any instance is seen by
 * every later lookup.
 */
package schoolview.dcn.com.kingsejong;

import android.util.Log;

public class LanguageManager {
    /**
     * Created on first use by getInstance. The language state below is static, so every instance
     * shares it.
     */
    private static LanguageManager mInstance = null;
    /**
     * The default code "KOR" must agree with the default index 0, because getString reads only the
     * index while getLanguage reports only the code.
     */
    private static String mLanguage = "KOR";
    /**
     * Column used by every array read in getString. It is changed only inside setLanguage, and
     * only to a value from 0 to 5, so it stays within the six-entry arrays below.
     */
    private static int mLanguageIndex = 0;

	/*
	SPN
	KOR
	CHN
	IND
	VET
	ENG
	*/

    public static LanguageManager getInstance() {

        // The instance is built on the first call and the same object is returned by every later
        // call, so the message arrays are allocated once for callers that go through getInstance.
        if (mInstance == null) {
            mInstance = new LanguageManager();
        }

        return mInstance;
    }

    /**
     * Each message array holds six translations in a fixed column order: KOR at 0, ENG at 1, CHN
     * at 2, SPN at 3, VET at 4, IND at 5. This is the order setLanguage assigns, not the order in
     * the comment block above. A new array needs exactly six entries in this order, or a lookup in
     * some language will pick the wrong text or go out of bounds.
     */
    private String[] mNoAnswer = {"오답입니다", "The answer is wrong.", "回答错误", "La respuesta es incorrecta.", "Không chính xác", "(Jawaban) salah"};
    private String[] mNoHintCount = {"더이상 힌트를 볼 수 없습니다.", "No more hints.", "没有更多的提示。", "No más consejos.", "Không có thêm gợi ý.", "Tidak ada lagi petunjuk."};
    private String[] mNoHint = {"제시할 힌트가 없습니다.", "There are no hints to present.", "没有提示可以呈现。", "No hay pistas para presentar.", "Không có gợi ý.", "Tidak ada petunjuk."};
    private String[] mGameSuccess = {"게임을 성공 하였습니다.", "The game has been successful.", "这场比赛已经成功。", "El juego ha sido exitoso.", "Trò chơi đã thành công.", "Game berhasil."};
    private String[] mGameFailure = {"게임을 실패 하였습니다.", "The game failed.", "游戏失败。", "El juego falló", "Trò chơi đã thất bại.", "Game gagal."};
    private String[] mGamePause = {"게임이 중지되었습니다.", "The game has stopped.", "游戏已经停止。", "El juego se detuvo.", "Trò chơi đã dừng lại.", "Game telah berhenti."};
    private String[] mGameContinue = {"계속하기", "Continue", "继续", "Continuar", "Tiếp tục", "Terus"};
    private String[] mGameExit = {"종료하기", "Exit", "结束", "Salida", "Lối ra", "Keluar"};
    private String[] mGameHint = {"힌트보기", "Hint", "暗示", "Insinuación", "Dấu", "Petunjuk"};
    private String[] mGameAgain = {"다시하기", "Again", "再次", "igen", "Lần nữa", "Lagi"};

    /**
     * The next five arrays are the longer startup and package messages. They are reached through
     * constants 21 to 25.
     */
    private String[] mWifi = {"인터넷(WIFI)을 연결하여 초급 패키지를 받아야 실행됩니다. 인터넷을 연결한 후 앱을 다시 실행하시기 바랍니다.", "You need to connect to the Internet and receive a beginner package (WIFI). Please connect to the internet and run the app again.", "您需要连接到互联网并获得初学者包(WIFI)。请连接到互联网并再次运行应用程序。", "Necesita conectarse a Internet (WIFI) y recibir un paquete para principiantes. Por favor, conéctese a Internet y vuelva a ejecutar la aplicación.", "Bạn cần kết nối với Internet (WIFI) để có được gói người mới bắt đầu. Vui lòng kết nối internet và chạy lại ứng dụng.", "Anda harus terhubung ke Internet (WIFI) untuk mendapatkan paket pemula. Harap sambungkan internet dan jalankan aplikasi lagi."};
    private String[] mReinstall = {"다운로드된 파일이 없습니다. 세종학당 앱을 삭제한 후 다시 설치 하시기 바랍니다.", "No files downloaded. Please uninstall and reinstall the app.", "没有下载文件。 请删除应用程序并重新安装。", "No hay archivos descargados Desinstala y vuelve a instalar la aplicación.", "Không có tập tin tải về. Vui lòng gỡ cài đặt ứng dụng King Sejong Institute và cài đặt lại.", "Tidak ada file yang diunduh. Copot pemasangan aplikasi King Sejong Institute dan pasang kembali."};
    private String[] mMidNoDown = {"중급 앱 패키지가 다운로드 되지 않아 초급앱을 실행합니다.", "Intermediate app packages are not downloaded, launching novice apps.", "不下载中级应用程序包，启动新手应用程序。", "Los paquetes de aplicaciones intermedias no se descargan, iniciando aplicaciones novadas.", "Gói ứng dụng trung gian không được tải xuống, vì vậy nó chạy ứng dụng dành cho người mới bắt đầu.", "Paket aplikasi perantara tidak diunduh, jadi ia menjalankan aplikasi pemula."};
    private String[] mFirstPack = {"인터넷을 연결 후 초급 앱 패키지를 설치해야 앱을 실행할 수 있습니다. 인터넷을 연결 한 후 앱을 다시 실행하시기 바랍니다.", "After connecting to the Internet, you need to install a beginner app package before you can launch the app. Please connect to the internet and run the app again.", "连接到互联网后，您需要先安装初学者应用程序包，然后才能启动应用程序。 请连接到互联网并再次运行应用程序。", "Después de conectarse a Internet, debe instalar un paquete de aplicación para principiantes antes de poder iniciar la aplicación. Por favor, conéctese a Internet y vuelva a ejecutar la aplicación.", "Sau khi kết nối với Internet, bạn cần cài đặt gói Ứng dụng cho người mới bắt đầu để chạy ứng dụng. Vui lòng kết nối internet và chạy lại ứng dụng.", "Setelah terhubung ke Internet, Anda perlu menginstal paket Aplikasi Pemula untuk menjalankan aplikasi. Harap sambungkan internet dan jalankan aplikasi lagi."};
    private String[] mInternet = {"인터넷을 연결 한 후 실행하시기 바랍니다.", "Please connect after Internet connection.", "连接互联网后请连接。", "Por favor conéctese después de la conexión de internet", "Vui lòng chạy sau khi kết nối với internet.", "Silakan jalankan setelah terhubung ke internet."};
    /**
     * The arrays from here to the end back constants 41 to 56. They hold the connection, download,
     * update and disk-space dialog titles, messages and button labels.
     */
    private String[] mInternetConn = {"모바일 인터넷 연결", "Internet connection", "互联网连接", "Conexión a Internet", "Kết nối internet di động", "Koneksi internet seluler"};
    private String[] mInternetConnMsg = {"모바일 인터넷이 연결되어 있지 않습니다. 연결하신 후 다시 시작하시기 바랍니다.", "No internet connection. Please connect and start again.", "没有互联网连接。 请连接并重新开始。", "Sin conexión a internet Por favor conecta y comienza de nuevo.", "Internet di động không được kết nối. Vui lòng kết nối và khởi động lại.", "Internet seluler tidak terhubung. Harap sambungkan dan mulai kembali."};
    private String[] mClose = {"닫기", "Close", "关", "Cerca", "Đóng", "Menutup"};
    private String[] mRetry = {"다시시도", "Retry", "重试", "Rever", "Thử lại", "Coba lagi"};
    private String[] mDownload = {"다운로드", "Download", "下载", "Descargar", "Tải xuống", "Unduh"};
    private String[] mDownTotalBytes = {"파일을 다운로드 하시겠습니까?", "Do you want to download the file?", "你想下载文件吗？", "¿Quieres descargar el archivo?", "Bạn có muốn tải tập tin không?", "Apakah Anda ingin mengunduh file?"};
    private String[] mOk = {"확인", "Ok", "行", "Ok", "đồng ý", "baik"};
    private String[] mCancel = {"취소", "Cancel", "取消", "Cancelar", "Hủy bỏ", "Membatalkan"};
    private String[] mWifiRecommend = {"WIFI 다운로드 권장", "WIFI download recommended", "建议下载WIFI", "Se recomienda descargar WIFI", "Nên tải xuống WIFI", "Disarankan mengunduh WIFI"};
    private String[] mWifiNoPay = {"WIFI로 인터넷이 연결되어 있지 않습니다. 데이터 요금이 발생될 수 있습니다. 다운로드 하시겠습니까?", "WIFI does not have an internet connection. Data charges may occur. Do you want to download it?", "WIFI没有互联网连接。 可能会收取数据费用。 你想下载它吗？", "WIFI no tiene una conexión a internet. Cargos de datos pueden ocurrir ¿Quieres descargarlo?", "Không có kết nối internet qua WIFI. Phí dữ liệu có thể được áp dụng. Bạn có muốn tải về nó?", "Tidak ada koneksi internet melalui WIFI. Biaya data mungkin berlaku. Apakah Anda ingin mengunduhnya?"};
    private String[] mDownError = {"다운로드 오류발생", "Download error", "下载错误", "Error de descarga", "Lỗi tải xuống", "Kesalahan unduhan"};
    private String[] mRestartApp = {"파일을 다운로드 하지 못했습니다. 앱을 다시 실행시키시기 바랍니다.", "Failed to download file. Please run the app again.", "无法下载文件。 请再次运行该应用程序。", "Error al descargar el archivo. Por favor, ejecute la aplicación de nuevo.", "Các tập tin không thể được tải xuống. Vui lòng chạy lại ứng dụng.", "File tidak dapat diunduh. Silakan jalankan aplikasinya lagi."};
    private String[] mUpdate = {"업데이트", "Update", "更新", "actualizar", "cập nhật", "memperbarui"};
    private String[] mUpdateTotalBytes = {"파일을 업데이트 하시겠습니까?", "Do you want to update the file?", "你想更新文件吗？", "¿Quieres actualizar el archivo?", "Bạn có muốn cập nhật các tập tin?", "Apakah Anda ingin memperbarui file?"};
    private String[] mDiskFullTitle = {"디스크 용량 부족", "Insufficient disk space", "磁盘空间不足", "Espacio en disco insuficiente", "Không đủ dung lượng đĩa", "Ruang disk tidak mencukupi"};
    private String[] mDiskFullMsg = {"디스크 용량이 부족합니다.", "Insufficient disk space", "磁盘空间不足", "Espacio en disco insuficiente", "Dung lượng đĩa không đủ", "Kapasitas disk tidak mencukupi"};

    /**
     * Message identifiers passed to getString come in three numbered groups: 1 to 10, 21 to 25 and
     * 41 to 56. The gaps between groups match no case, so passing a number from a gap gets an
     * empty string. A new constant must be unique and must also have its own case in getString.
     */
    public final static int nNoAnswer = 1;
    public final static int nNoHintCount = 2;
    public final static int nNoHint = 3;
    public final static int nGameSuccess = 4;
    public final static int nGameFailure = 5;
    public final static int nGamePause = 6;
    public final static int nGameContinue = 7;
    public final static int nGameExit = 8;
    public final static int nGameHint = 9;
    public final static int nGameAgain = 10;

    /**
     * Second group of identifiers, each paired with the array of the same suffix above.
     */
    public final static int nWifi = 21;
    public final static int nReinstall = 22;
    public final static int nMidNoDown = 23;
    public final static int nFirstPack = 24;
    public final static int nInternet = 25;

    /**
     * Third group of identifiers. The values 41 to 56 run without gaps, one per array from
     * mInternetConn to mDiskFullMsg.
     */
    public final static int nInternetConn = 41;
    public final static int nInternetConnMsg = 42;
    public final static int nClose = 43;
    public final static int nRetry = 44;
    public final static int nDownload = 45;
    public final static int nDownTotalBytes = 46;
    public final static int nOk = 47;
    public final static int nCancel = 48;
    public final static int nWifiRecommend = 49;
    public final static int nWifiNoPay = 50;
    public final static int nDownError = 51;
    public final static int nRestartApp = 52;
    public final static int nUpdate = 53;
    public final static int nUpdateTotalBytes = 54;
    public final static int nDiskFullTitle = 55;
    public final static int nDiskFullMsg = 56;

    /**
     * Stores the code first and then maps it to a column. An unrecognized code such as "JPN" is
     * still stored and returned by getLanguage, but no branch matches, so the index keeps its
     * previous value and messages stay in the earlier language. Comparison is exact and
     * case-sensitive, so "kor" does not match. Passing null sets the field to null and then throws
     * NullPointerException at the first equals call.
     */
    public void setLanguage(String language) {
        mLanguage = language;

        // Example: setLanguage("CHN") fails the KOR and ENG tests, matches the third test, and
        // sets the index to 2. Every later getString call then reads column 2.
        if (mLanguage.equals("KOR")) {
            mLanguageIndex = 0;
        } else if (mLanguage.equals("ENG")) {
            mLanguageIndex = 1;
        } else if (mLanguage.equals("CHN")) {
            mLanguageIndex = 2;
        } else if (mLanguage.equals("SPN")) {
            mLanguageIndex = 3;
        } else if (mLanguage.equals("VET")) {
            mLanguageIndex = 4;
        } else if (mLanguage.equals("IND")) {
            mLanguageIndex = 5;
        }
    }

    /**
     * Returns the last code given to setLanguage, or "KOR" if setLanguage has not been called. It
     * can disagree with the column in use when an unrecognized code was set.
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Looks up a message by identifier in the current language. The identifier picks the array,
     * and the static index picks the entry. Example: after setLanguage("SPN") the index is 3, so
     * getString(nCancel), which is 48, returns mCancel[3]. Any identifier without a case returns
     * "" rather than throwing, so callers cannot tell an unknown number from a real message by
     * exceptions alone.
     */
    public String getString(int stringNo) {
        // Every lookup writes the requested number to the Android log at error level, whether or
        // not a case matches.
        Log.e("stringNo ::: ", "stringNo :::" + stringNo);
        // Starting with an empty string gives the switch a defined result when no case matches,
        // since the switch has no default branch.
        String retString = "";

        // Every case ends in break, so exactly one array is read per call. The case labels must be
        // compile-time constants, which the static final int fields above satisfy.
        switch (stringNo) {
            case nNoAnswer:
                retString = mNoAnswer[mLanguageIndex];
                break;
            case nNoHintCount:
                retString = mNoHintCount[mLanguageIndex];
                break;
            case nNoHint:
                retString = mNoHint[mLanguageIndex];
                break;
            case nGameSuccess:
                retString = mGameSuccess[mLanguageIndex];
                break;
            case nGameFailure:
                retString = mGameFailure[mLanguageIndex];
                break;
            case nGamePause:
                retString = mGamePause[mLanguageIndex];
                break;
            case nGameContinue:
                retString = mGameContinue[mLanguageIndex];
                break;
            case nGameExit:
                retString = mGameExit[mLanguageIndex];
                break;
            case nGameHint:
                retString = mGameHint[mLanguageIndex];
                break;
            case nGameAgain:
                retString = mGameAgain[mLanguageIndex];
                break;

            // Cases 21 to 25 follow the same pattern as the first group.
            case nWifi:
                retString = mWifi[mLanguageIndex];
                break;
            case nReinstall:
                retString = mReinstall[mLanguageIndex];
                break;
            case nMidNoDown:
                retString = mMidNoDown[mLanguageIndex];
                break;
            case nFirstPack:
                retString = mFirstPack[mLanguageIndex];
                break;
            case nInternet:
                retString = mInternet[mLanguageIndex];
                break;

            // Cases 41 to 56 follow the same pattern and each reads the array of the same suffix.
            case nInternetConn:
                retString = mInternetConn[mLanguageIndex];
                break;
            case nInternetConnMsg:
                retString = mInternetConnMsg[mLanguageIndex];
                break;
            case nClose:
                retString = mClose[mLanguageIndex];
                break;
            case nRetry:
                retString = mRetry[mLanguageIndex];
                break;
            case nDownload:
                retString = mDownload[mLanguageIndex];
                break;
            case nDownTotalBytes:
                retString = mDownTotalBytes[mLanguageIndex];
                break;
            case nOk:
                retString = mOk[mLanguageIndex];
                break;
            case nCancel:
                retString = mCancel[mLanguageIndex];
                break;
            case nWifiRecommend:
                retString = mWifiRecommend[mLanguageIndex];
                break;
            case nWifiNoPay:
                retString = mWifiNoPay[mLanguageIndex];
                break;
            case nDownError:
                retString = mDownError[mLanguageIndex];
                break;
            case nRestartApp:
                retString = mRestartApp[mLanguageIndex];
                break;
            case nUpdate:
                retString = mUpdate[mLanguageIndex];
                break;
            case nUpdateTotalBytes:
                retString = mUpdateTotalBytes[mLanguageIndex];
                break;
            case nDiskFullTitle:
                retString = mDiskFullTitle[mLanguageIndex];
                break;
            case nDiskFullMsg:
                retString = mDiskFullMsg[mLanguageIndex];
                break;
        }

        // The result is either the selected translation or the empty string set before the switch.
        return retString;
    }


}
