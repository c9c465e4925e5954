/*
 * Provides a Swing test window that collects a MY-PIN number, an auth-request method, a name and a
 * birth date, sends them through MYPINSocketClient and prints the fields it returns. The
 * constructor places every component with absolute bounds, and the factory methods attach the
 * listeners. The combo box listener sets the shared isReal flag. The send button checks the two
 * required fields before calling socket, which reads the path field and isReal at click time. All
 * result and error text goes to one read-only text area.
 */
package gov.valnotro.gpin.sp.proxy;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class MYPINSocketClientSwt {
    private JFrame frame;

    private JTextField textField_path;
    private JTextField textField_mypinNumber;
    private JTextField textField_authMethod;
    private JTextField textField_realName;
    private JTextField textField_birthDate;

    private JLabel     label_result;
    private JTextArea  textArea;

    private JComboBox  comboBox;

    /**
     * False selects the test server, matching the combo box's first entry shown at startup. The
     * combo box listener is the only writer, and socket reads the flag for each request.
     */
    private boolean    isReal = false;

    public MYPINSocketClientSwt() {
        frame = new JFrame("My-PIN SocketClient Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocation(500, 400);

        Container contentPane = frame.getContentPane();
        // With a null layout a component appears only where its setBounds call places it, which is
        // why every factory method takes x, y, width and height.
        frame.setLayout(null);

        // comboBox
        contentPane.add(getJcomboBox(20, 10, 100, 20));

        // path 입력
        textField_path = getJTextField(130, 10, 180, 20);
        // This is the default path handed to MYPINSocketClient, and the user can edit it before
        // any send.
        textField_path.setText("/SOCKET");
        contentPane.add(textField_path);

        // My-PIN번호
        textField_mypinNumber = getJTextField(170, 40, 140, 20);
        textField_mypinNumber.setBackground(Color.yellow);
        textField_mypinNumber.setText("");
        contentPane.add(getJLabel("MY-PIN번호(필수) : ", 20, 40, 200, 20));
        contentPane.add(textField_mypinNumber);

        // 인증요청방법
        textField_authMethod = getJTextField(170, 70, 140, 20);
        // The reset button restores this same value of "00" rather than clearing the field.
        textField_authMethod.setText("00");
        textField_authMethod.setBackground(Color.yellow);
        contentPane.add(getJLabel("인증요청방법(필수) : ", 20, 70, 200, 20));
        contentPane.add(textField_authMethod);

        // 성명
        textField_realName = getJTextField(170, 100, 140, 20);
        contentPane.add(getJLabel("성    명 : ", 20, 100, 200, 20));
        contentPane.add(textField_realName);

        // 생년월일
        textField_birthDate = getJTextField(170, 130, 140, 20);
        contentPane.add(getJLabel("생년월일 (ex:20141231) : ", 20, 130, 200, 20));
        contentPane.add(textField_birthDate);

        // 버튼 추가
        contentPane.add(getJButton("소스보기", 20, 160, 90, 20));
        contentPane.add(getJButton("초 기 화", 120, 160, 90, 20));
        contentPane.add(getJButton("전    송", 220, 160, 90, 20));

        // 호출한 결과 출력
        label_result = getJLabel("", 20, 210, 288, 250);
        label_result.setVerticalAlignment(SwingConstants.TOP);
        label_result.setHorizontalTextPosition(SwingConstants.LEFT);

        textArea = new JTextArea();
        // With y at 200 and a height of 250, the area ends at 450, which fits inside the 500-pixel
        // frame height set below.
        textArea.setBounds(20, 200, 290, 250);
        Border border = BorderFactory.createLineBorder(Color.black);
        textArea.setBorder(border); // 경계선
        textArea.setLineWrap(true);
        // The user cannot type into the output, but the program still writes to it through
        // setText.
        textArea.setEditable(false);

        contentPane.add(getJLabel("결  과", 20, 180, 200, 20));
        contentPane.add(textArea);

        frame.setSize(340, 500);
        // Resizing is disabled because every position is fixed by absolute bounds and would not
        // adapt.
        frame.setResizable(false);
        frame.setVisible(true);

    }

    public JComboBox getJcomboBox(int x, int y, int w, int h) {
        // Each call replaces the comboBox field, so the listener, which reads that field, follows
        // the box built most recently. The constructor calls this once.
        comboBox = new JComboBox();
        comboBox.setBounds(x, y, w, h);
        comboBox.setModel(new DefaultComboBoxModel(new String[] { "테스트서버", "운영서버" }));

        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                String selectItem = (String) comboBox.getSelectedItem();
                // Any item other than the test-server entry sets isReal to true, and selecting the
                // first entry again sets it back to false.
                if ("테스트서버".equals(selectItem)) {
                    isReal = false;
                } else {
                    isReal = true;
                }
            }
        });

        return comboBox;
    }

    public JTextField getJTextField(int x, int y, int w, int h) {
        JTextField field = new JTextField();
        field.setBounds(x, y, w, h);
        return field;
    }

    public JLabel getJLabel(String text, int x, int y, int w, int h) {
        JLabel label = new JLabel(text);
        label.setBounds(x, y, w, h);
        return label;
    }

    public JButton getJButton(String text, int x, int y, int w, int h) {
        JButton btn = new JButton(text);
        btn.setBounds(x, y, w, h);

        // Behaviour is chosen by matching the exact label text, including its inner spaces. Any
        // label that matches neither the send text nor the source-view text gets the reset
        // listener.
        if ("전    송".equals(text)) {
            // 호출하기
            btn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The checks run in order: missing number, missing method, then validity. The
                    // first failure writes its message and returns, so no request is built.
                    // Whitespace-only input is not empty and passes these first two checks.
                    if (textField_mypinNumber.getText() == null || "".equals(textField_mypinNumber.getText())) {
                        textArea.setText("MYPIN 본인확인에 실패했습니다.[MYPIN 번호 없음]");
                        return;
                    }

                    if (textField_authMethod.getText() == null || "".equals(textField_authMethod.getText())) {
                        textArea.setText("MYPIN 본인확인에 실패했습니다.[인증요청방법 없음]");
                        return;
                    }

                    // 정상번호인지 검증
                    boolean isValid = Util.resNoCheck(textField_mypinNumber.getText());
                    if (!isValid) {
                        textArea.setText("MYPIN 본인확인에 실패했습니다.[MYPIN 번호 유효성 검증 실패]");
                        return;
                    }
                    // Name and birth date are optional and are passed exactly as typed, possibly
                    // empty.
                    socket(textField_mypinNumber.getText(), textField_authMethod.getText(), textField_realName.getText(), textField_birthDate.getText());

                }
            });
        } else if ("소스보기".equals(text)) {
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // This builds display text showing how to call MYPINSocketClient from code,
                    // mirroring the steps socket performs. Nothing in it is executed.
                    StringBuffer buffer = new StringBuffer();
                    buffer.setLength(0);
                    buffer.append("String path = \"C:/Users/user1/Desktop/SOCKET\"; \r\n");
                    buffer.append("boolean isReal = false; //false 테스트 true 운영 \r\n");
                    buffer.append("MYPINSocketClient mc = new MYPINSocketClient(path, isReal); \r\n");
                    buffer.append("HashMap reqMap = new HashMap(); \r\n");
                    buffer.append("reqMap.put(\"mypinNumber\", mypinNumber); \r\n");
                    buffer.append("reqMap.put(\"authMethod\", authMethod); \r\n");
                    buffer.append("reqMap.put(\"realName\", realName); \r\n");
                    buffer.append("reqMap.put(\"birthDate\", birthDate); \r\n");
                    buffer.append("HashMap map = mc.sendMessage(reqMap); \r\n");
                    textArea.setText(buffer.toString());
                }
            });
        } else {

            // Reset restores the starting input and output state. It leaves the path field and the
            // server selection unchanged.
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    textField_mypinNumber.setText("");
                    textField_authMethod.setText("00");
                    textField_realName.setText("");
                    textField_birthDate.setText("");
                    textArea.setText("");
                }
            });
        }
        return btn;
    }

    /**
     * 
     * @param mypinNumber
     * @param authMethod
     * @param realName
     * @param birthDate
     */
    public void socket(String mypinNumber, String authMethod, String realName, String birthDate) {
        // The path and isReal are read at this moment, so each click builds a new client with the
        // current settings.
        String path = textField_path.getText();
        MYPINSocketClient mc = new MYPINSocketClient(path, isReal);
        HashMap reqMap = new HashMap();
        reqMap.put("mypinNumber", mypinNumber);
        reqMap.put("authMethod", authMethod);
        reqMap.put("realName", realName);
        reqMap.put("birthDate", birthDate);

        // Each known response key is written as key=[value]. Because a missing key makes get
        // return null, string concatenation prints it as [null].
        HashMap map = mc.sendMessage(reqMap);
        StringBuffer resultBuffer = new StringBuffer();
        if (reqMap != null) {

            resultBuffer.append("dupInfo=[" + map.get("dupInfo") + "] \r\n");
            resultBuffer.append("coInfo1=[" + map.get("coInfo1") + "] \r\n");
            resultBuffer.append("coInfo2=[" + map.get("coInfo2") + "] \r\n");
            resultBuffer.append("ciupdate=[" + map.get("ciupdate") + "] \r\n");
            resultBuffer.append("virtualNo=[" + map.get("virtualNo") + "] \r\n");
            resultBuffer.append("stats=[" + map.get("stats") + "] \r\n");
            resultBuffer.append("message=[" + map.get("message") + "] \r\n");
        }
        // This replaces whatever the area held before, such as an earlier result or error message.
        textArea.setText(resultBuffer.toString());
    }

    public static void main(String[] args) {
        // The constructor also makes the frame visible, so main needs no further call.
        new MYPINSocketClientSwt();
    }
}
