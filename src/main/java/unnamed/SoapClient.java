package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * HTTP 비동기 SOAP 클라이언트.
 * - 백그라운드 스레드에서 HttpConnection으로 요청/응답을 처리한다.
 * - 큐잉 방식(queue)으로 요청을 순서대로 처리한다.
 */
public final class SoapClient implements Runnable, LangCodes {

    // ---- 상태 변수 ----
    private ResponseListener listener = null;    // 결과 콜백 (null이면 MainCanvas.onDataReceived 경유)
    private Thread worker;           // 비동기 작업 스레드
    private boolean running = true;      // 스레드 실행 플래그
    private boolean cancelled = false;     // 설정되면 현재 요청 결과를 버림
    private Vector queue;          // 요청 큐
    private String responseText;       // 텍스트 응답
    private byte[] responseBytes;      // 바이너리 응답
    /**
     * A response that reaches this many bytes is rejected with code 169, even at exactly 100000.
     */
    private int maxResponseSize = 100000;     // 응답 최대 크기 (바이트)

    // ---- 요청 처리 중 사용하는 HTTP 리소스 ----
    private OutputStream outStream = null;
    private DataInputStream inStream = null;
    private HttpConnection connection = null;

    // ================================================================
    // 생성자
    // ================================================================
    public SoapClient() {
        queue = new Vector();
        worker = new Thread(this);
        worker.start(); // 백그라운드 요청 처리 스레드 시작
    }

    // ================================================================
    // 스레드 루프
    // ================================================================
    public final void run() {
        // run holds this object's monitor only around wait(), so requestExecCommand does not
        // block for a request in progress.
        try {
            while (running) {
                // 큐가 비어 있으면 wait()으로 스레드 일시 중지
                synchronized (this) {
                    if (queue.size() == 0) {
                        wait(); // notify()가 호출될 때까지 대기
                    }
                }
                // 깨어났는데도 큐가 비어 있으면 (spurious wakeup) 루프 재시작
                if (queue.size() == 0) {
                    continue;
                }
                // 새 요청 시작 시 취소 플래그 초기화
                cancelled = false;

                // 큐에서 첫 번째 요청 꺼냄
                LabelEntry entry = (LabelEntry) queue.elementAt(0);

                // HTTP 요청 전송/수신 실행
                int result = sendRequest(entry);

                // 요청 처리 완료 후 커서 복원
                MainCanvas.getInstance().restoreCursor();
                // 요청 처리 완료 후 뒤로가기 허용 플래그 해제
                MainCanvas.getInstance().allowBack = false;

                // ---- 결과 처리 ----
                if (result == 0) {
                    // 성공: 취소되지 않았을 때만 콜백
                    if (!cancelled) {
                        // One listener serves the whole queue. The one passed to the latest
                        // accepted enqueue receives every result.
                        if (listener != null) {
                            // 등록된 리스너 콜백 호출
                            listener.onResponse(entry.code, responseText, responseBytes);
                        } else {
                            // 리스너 없으면 MainCanvas 공통 핸들러로 위임
                            MainCanvas.getInstance().onDataReceived(entry.code, responseBytes);
                        }
                    }
                } else {
                    // 실패(오류 코드): 취소되지 않았을 때만 오류 전달
                    if (!cancelled) {
                        if (listener != null) {
                            // 리스너에 오류 코드 전달
                            listener.onStatus(result);
                        } else {
                            // 리스너 없으면 MainCanvas에 직접 전달
                            MainCanvas.getInstance().showNetworkError(result);
                        }
                    }
                }

                // 처리 완료된 요청을 큐에서 제거
                if (queue.size() > 0) {
                    // The entry stays queued until its callback is done, so enqueue's duplicate
                    // check also sees the request in progress.
                    queue.removeElementAt(0);
                }
            }
        } catch (Exception e) {
            // 예외 발생 시: 커서 복원 후 스레드 종료
            MainCanvas.getInstance().restoreCursor();
            // 예외 시 뒤로가기 허용 플래그 해제
            MainCanvas.getInstance().allowBack = false;
            // 큐 방어적 정리
            if (queue.size() > 0) {
                // The catch is outside the loop, so the worker thread ends and any requests still
                // queued are not sent.
                queue.removeElementAt(0);
            }
            // 오류 표시
            if (listener != null) {
                // Same code sendRequest returns for any exception.
                listener.onStatus(171);
            } else {
                MainCanvas.getInstance().showNetworkError(171);
            }
        }
    }

    // ================================================================
    // 요청 실행 트리거
    // 커서/뒤로가기 설정 후 worker에게 notify()
    // ================================================================
    public final void requestExecCommand() {
        synchronized(this) {  
            System.out.println("requestExecCommand");
            // 현재 상태에 따라 대기 커서 저장
            if ((MainCanvas.getInstance().currentState != 0)
                    &
                    (MainCanvas.getInstance().currentState != 3)) {
                // States 0 and 3 keep their cursor. State 1 saves with a last argument of 0 and
                // other states with 1.
                if (MainCanvas.getInstance().currentState == 1) {
                    MainCanvas.getInstance().saveCursor(-1, 14, 0);
                } else {
                    MainCanvas.getInstance().saveCursor(-1, 14, 1);
                }
            }
            // 요청 처리 중 뒤로가기 허용
            MainCanvas.getInstance().allowBack = true;

            MainCanvas.getInstance().overlayVisible = false;

            MainCanvas.getInstance().setWaitFlag(111);
            // 작업 시작 시간 기록
            MainCanvas.getInstance().lastActivityTime = System.currentTimeMillis();

            // worker 스레드를 깨우기 위해 notify() 호출
            // (큐에는 이미 enqueue()에서 항목이 추가되어 있음)
            notify(); // run()의 wait() 해제
        }
    }

    // ================================================================
    // 스레드 종료 요청
    // ================================================================
    public final void stop() {
        // running is checked only at the top of the loop, and a worker already in wait() stays
        // there until notified. cancelled stops the read loop at the next byte.
        running = false;   // run() 루프 종료 플래그
        cancelled = true;   // 현재 진행 중인 요청 중단
    }

    // ================================================================
    // HTTP POST 요청 전송/수신
    // 매 요청마다 Connector.open()으로 새 HttpConnection을 열고,
    // 응답 수신 완료 후 스트림을 닫는다.
    // ================================================================
    private int sendRequest(LabelEntry entry) {
        int resultCode = 0;  // 반환 오류 코드 (0 = 성공)

        try {
            // HTTP 커넥션 오픈 (READ_WRITE 모드)
            connection = (HttpConnection) Connector.open(entry.url, Connector.READ_WRITE, true);

            // HTTP 메서드를 POST 로 고정
            connection.setRequestMethod("POST");

            // 요청 종류별 SOAP 헤더 설정
            switch (entry.code) {
                // Only these codes get the SOAP headers. Other codes are posted without them.
                case 1:
                case 6:
                case 7:
                    connection.setRequestProperty("Host", "ws.oag.com");
                    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    // The length is the byte count of body in UTF-8, as it is written below.
                    connection.setRequestProperty("Content-Length",
                            new StringBuffer().append("").append(entry.body.getBytes("UTF-8").length).toString());
                    connection.setRequestProperty("SOAPAction",
                            entry.soapAction);
                    break;
                case 20:
                    connection.setRequestProperty("Host", "ws.oag.com");
                    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    connection.setRequestProperty("Content-Length",
                            new StringBuffer().append("").append(entry.body.getBytes("UTF-8").length).toString());
                    connection.setRequestProperty("SOAPAction",
                            entry.soapAction);
                    break;
                default:
                    break;
            }

            // When body is null, nothing is written.
            if (entry.body != null) {
                // OutputConnection으로 캐스팅하여 출력 스트림 오픈
                outStream = ((OutputConnection) connection).openOutputStream();
                outStream.write(entry.body.getBytes("UTF-8")); // 요청 본문 바이트 기록 (UTF-8)
            }
            // 응답 헤더 수신
            connection.getResponseCode();

            // ---- 응답 수신 ----
            inStream = new DataInputStream(((InputConnection) connection).openInputStream());

            int offset = 0;
            byte[] rData = new byte[maxResponseSize];  // 응답 버퍼

            // 1바이트씩 읽어 응답 처리
            int value;
            // Cancellation is checked before each byte. A cancelled read returns 0, and run then
            // skips the callback.
            while (!cancelled) {  // 읽기 전에 취소 플래그 확인
                if (inStream == null) break;
                value = inStream.read();
                if (value < 0) break; // EOF

                rData[offset] = (byte) value;
                offset++;
                // The check follows the store, so 99,999 bytes pass and the 100,000th gives 169.
                if (offset >= maxResponseSize) {
                    resultCode = 169; // 응답 데이터가 너무 큼
                    break;
                }
            }

            // 수신 완료 후 취소되지 않았고 오류도 없으면 응답 데이터 저장
            // On cancel or error the previous response fields stay as they were.
            if (!cancelled & resultCode == 0) {
                // Codes 18 and 21 keep the raw bytes and set the text to "".
                if (entry.code == 18
                        | entry.code == 21) {
                    // 바이너리 응답: 그대로 복사
                    byte[] copy = new byte[offset];
                    System.arraycopy(rData, 0, copy, 0, offset);
                    responseBytes = copy;
                    responseText = "";
                } else {
                    // 텍스트 응답: 바이트마다 한 문자로 변환 (0-255)
                    char[] chars = new char[offset];
                    for (int k = 0; k < offset; ++k) {
                        chars[k] = (char) (rData[k] & 0xFF);
                    }

                    responseText = String.valueOf(chars);
                    // the SOAP codes, sent in UTF-8 above, are answered in UTF-8
                    if (entry.code == 1 | entry.code == 6 | entry.code == 7 | entry.code == 20) {
                        responseText = new String(rData, 0, offset, "UTF-8");
                    }
                }
            }

            // The streams are closed only on this path. After an exception they keep their
            // references.
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            return resultCode;
        } catch (Exception e) {
            // 예외 발생, 즉 SOAP/연결 오류 등
            // Every exception, including a failed open or read, becomes 171.
            resultCode = 171;
        } finally {
            // the connection is closed after every request, whether it succeeded or failed
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        return resultCode; // 결과 코드 (0 = 성공, 양수 = 오류 코드)
    }

    // ================================================================
    // 요청 큐 추가
    // ================================================================
    public final boolean enqueue(LabelEntry entry, ResponseListener l) {
        LabelEntry last = null;

        // 동일한 URL 의 요청이 마지막에 대기 중이면 중복 등록 방지
        if (queue.size() > 0) {
            last = (LabelEntry) queue.elementAt(queue.size() - 1);
            // Only the last queued entry is compared. A, B, A is accepted, while A, A rejects the
            // second A.
            if (last.url.equals(entry.url)) { // URL 비교
                return false;
            }
        }

        // This does not wake the worker. requestExecCommand must follow.
        queue.addElement(entry);
        // A rejected duplicate returns before this line and keeps the previous listener.
        listener = l; // worker가 콜백에 사용할 리스너 등록
        return true;
    }

}
