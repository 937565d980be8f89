// chrome.download.downloadData: writes data to a file in Downloads (the Java side's downloadData
// message, for ExtensionBridge.downloadFile); data is base64 text when base64Encoded is true.
// There is no answer.
chrome.download = {
  downloadData: function (fileName, data, base64Encoded) {
    bridge.send({ name: "downloadData", fromExtensionId: info.id,
        downloadData: JSON.stringify({ fileName: fileName, data: data, base64Encoded: !!base64Encoded }) });
  }
};
