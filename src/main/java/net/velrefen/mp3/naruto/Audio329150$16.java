package net.velrefen.mp3.naruto;

final class Audio329150$16 implements ResultFetcher.PathCallback
{
  final Audio329150 this$0;
  final AudioItem val$a;

  Audio329150$16(Audio329150 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onPathResolved(String html, int code)
  {
    // Codes -3 and -1 keep the returned HTML on the activity as lastBadHtml. Other codes leave it
    // unchanged.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onResultReady(PlaylistResult result)
  {
    Audio329150.access$3300(this.this$0, this.val$a, result);
  }
}
